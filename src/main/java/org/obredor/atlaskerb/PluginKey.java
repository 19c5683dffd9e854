/*
 * Loads the plugin key and version once, when the class is first initialised, and serves them
 * through static getters. The key is the root element's key attribute in atlassian-plugin.xml,
 * parsed with the builder from XmlSecurity; the version is read from the Maven pom.properties on
 * the classpath.
 */
package org.obredor.atlaskerb;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.obredor.atlaskerb.security.XmlSecurity;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

@Component
public class PluginKey {
    private static final String key;
    private static final String version;

    static {
        try(InputStream stream = PluginKey.class.getResourceAsStream("/atlassian-plugin.xml");
            InputStream pluginStream = PluginKey.class.getResourceAsStream("/META-INF/maven/no.obredor.kerberosauth/kerberosauth-plugin/pom.properties")) {

            Document doc = XmlSecurity.secureDocumentBuilder().parse(stream);
            key = doc.getDocumentElement().getAttribute("key");
            Properties props = new Properties();
            props.load(pluginStream);
            version = props.getProperty("version");
        } catch (SAXException | IOException | ParserConfigurationException e) {
            // Rethrowing as an unchecked exception makes class initialisation fail, so any use of
            // PluginKey then raises an error rather than returning null values.
            throw new RuntimeException(e);
        }
    }

    public static String getPluginKey() {
        return key;
    }

    public static String getVersion() {
        return version;
    }
}
