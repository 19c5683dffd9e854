package org.obredor.atlaskerb.security;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

/**
 * XML parsers and transformers set up so a document cannot reach outside itself: no DOCTYPE
 * declarations, no external entities or DTDs, no XInclude, no entity expansion. The
 * configuration files this plug-in reads never need any of these.
 */
public final class XmlSecurity {

    private XmlSecurity() {
    }

    /**
     * A new, not namespace-aware DocumentBuilder that rejects any document with a DOCTYPE.
     */
    public static DocumentBuilder secureDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Secure processing also caps entity expansion and similar limits in the parser.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // setFeature throws ParserConfigurationException for a feature the parser does not know,
        // so this method fails instead of returning a builder without that protection.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Limits the protocols through which external DTDs and schemas may be fetched.
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        factory.setXIncludeAware(false);
        // Entity references are kept as nodes rather than replaced by their text.
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    /**
     * A new identity Transformer (for writing a DOM out as UTF-8 XML) that may not load external
     * DTDs or stylesheets.
     */
    public static Transformer secureTransformer() throws TransformerConfigurationException {
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // Same protocol limits as the parser, here for DTDs and for stylesheets pulled in by
        // xsl:import or include.
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        Transformer transformer = factory.newTransformer();
        // Only the output encoding is set; the identity transform copies the DOM unchanged.
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        return transformer;
    }
}
