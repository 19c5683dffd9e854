/*
 * Offers stateless static helpers for reading and writing parts of a provider's XML file through
 * the DOM. parseProviderDocument loads the file through XmlSecurity's builder. The other readers
 * pull child-tag text from elements and turn element lists into regex tuples, transformation
 * results or named groups. listOfTuplesToXml writes pairs in the tuple/left/right shape that
 * parseRegexTuples reads back. parseSet and parseLongSet split comma-separated attribute values.
 */
package org.obredor.atlaskerb.saml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.tuple.Pair;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;
import org.obredor.atlaskerb.regextranformation.RegexTransformationResult;
import org.obredor.atlaskerb.security.XmlSecurity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SamlXmlParser {

    /**
     * A null list yields an empty parent element. The "key" attribute records each pair's index,
     * but parseRegexTuples ignores it and relies on document order instead.
     */
    public static Element listOfTuplesToXml(Document document, String elementName, List<Pair<String,String>> tuples){
        Element parentTupleElement = document.createElement(elementName);
        if (tuples != null) {
            for (int i = 0; i < tuples.size(); i++) {
                Pair<String, String> tuple = tuples.get(i);
                Element tupleElement = document.createElement("tuple");
                tupleElement.setAttribute("key", Integer.toString(i));
                Element left = document.createElement("left");
                Element right = document.createElement("right");
                left.appendChild(document.createTextNode(tuple.getLeft()));
                right.appendChild(document.createTextNode(tuple.getRight()));
                tupleElement.appendChild(left);
                tupleElement.appendChild(right);
                parentTupleElement.appendChild(tupleElement);
            }
        }
        return parentTupleElement;
    }

    /**
     * getElementsByTagName searches all descendants, not only direct children, and takes the first
     * match in document order. A missing tag and an empty one such as <result/> both give null
     * rather than an empty string.
     */
    public static String getStringFromXMLTag(Element xmlElement, String tagname) {
        if (xmlElement == null) {
            return null;
        }

        Node childNode = xmlElement.getElementsByTagName(tagname).item(0);

        if (childNode != null && childNode.hasChildNodes()) {
            return childNode.getTextContent();
        } else {
            return null;
        }
    }

    public static List<RegexTransformationResult> parseTransformationResults(NodeList resultElements) {
        List<RegexTransformationResult> regexTransformationResults = new ArrayList<>();

        if (resultElements != null) {
            for (int i = 0; i < resultElements.getLength(); i++) {
                Node item = resultElements.item(i);
                // Skips whitespace text and other non-element nodes that appear between elements
                // in the list.
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    Element resultElement = (Element) item;
                    String textInput = getStringFromXMLTag(resultElement, "textInput");
                    String result = getStringFromXMLTag(resultElement, "result");
                    String errorMessage = getStringFromXMLTag(resultElement, "errorMessage");
                    String regexPattern = getStringFromXMLTag(resultElement, "regexPattern");
                    String regexReplacement = getStringFromXMLTag(resultElement, "regexReplacement");


                    // Any missing child tag becomes a null field in the result.
                    regexTransformationResults.add(new RegexTransformationResult(textInput, result, errorMessage, regexPattern, regexReplacement));
                }
            }
        }

        return regexTransformationResults;
    }

    public static List<Pair<String,String>> parseRegexTuples(NodeList tupleElements) {
        List<Pair<String,String>> regexTuples = new ArrayList<>();

        if (tupleElements != null) {
            for (int i = 0; i < tupleElements.getLength(); i++) {
                Node item = tupleElements.item(i);
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    Element tupleElement = (Element) item;
                    String left = getStringFromXMLTag(tupleElement, "left");
                    String right = getStringFromXMLTag(tupleElement, "right");

                    // A tuple lacking its left or right tag still produces a pair, with null on
                    // that side.
                    regexTuples.add(Pair.of(left, right));
                }
            }
        }

        return regexTuples;
    }

    /**
     * Unlike the other parsers, this one needs a non-null list. The TreeMap keeps groups sorted by
     * name, and a repeated name keeps a single entry.
     */
    public static Map<String, ManagedGroup> parseGroups(NodeList elements) {
        Map<String,ManagedGroup> groups = new TreeMap<>();
        for (int i = 0; i < elements.getLength(); i++) {
            Node item = elements.item(i);

            if (item instanceof Element) {
                String name = ((Element) item).getAttribute("name");
                groups.put(name, new ManagedGroup(name));
            }
        }
        return groups;
    }

    public static Document parseProviderDocument(File providerFile) {
        try {
            return XmlSecurity.secureDocumentBuilder().parse(providerFile);
        } catch (SAXException | IOException | ParserConfigurationException e) {
            // Checked parsing and I/O failures are rethrown unchecked, with the original as cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Trims each entry, drops empty ones and keeps first-seen order without duplicates. For
     * example, " a, b,,a " gives [a, b]. A null input gives a new empty set that callers may
     * modify.
     */
    public static LinkedHashSet<String> parseSet(String attribute) {
        if (attribute == null) {
            return new LinkedHashSet<>();
        }
        LinkedHashSet<String> groups = new LinkedHashSet<>();
        for (String g : attribute.split(",")) {
            g = g.trim();
            if (!g.isEmpty()) {
                groups.add(g);
            }
        }
        return groups;
    }

    /**
     * A null input returns an immutable empty set, while any other input returns a mutable one.
     * For example, "7, 3,7" gives [7, 3]. An entry that is not a number, as in "12,x", makes
     * Long.parseLong throw NumberFormatException.
     */
    public static Set<Long> parseLongSet(String attribute) {
        if (attribute == null) {
            return Collections.emptySet();
        }
        Set<Long> longs = new LinkedHashSet<>();
        for (String g : attribute.split(",")) {
            g = g.trim();
            if (!g.isEmpty()) {
                longs.add(Long.parseLong(g));
            }
        }
        return longs;
    }

}
