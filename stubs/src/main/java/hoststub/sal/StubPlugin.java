// Stand-in for the host's plug-in framework and security services, written for this project.
package hoststub.sal;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.PluginState;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** An installed, enabled plug-in. */
public class StubPlugin implements Plugin {
    static final String POM_PROPERTIES = "META-INF/maven/no.obredor.kerberosauth/kerberosauth-plugin/pom.properties";

    private final String key;
    private final String name;
    private final PluginInformation information;
    private final boolean userInstalled;

    public StubPlugin(String key, String name, String version, String vendorName, boolean userInstalled) {
        this.key = key;
        this.name = name;
        this.information = new PluginInformation(version, vendorName);
        this.userInstalled = userInstalled;
    }

    /**
     * The plug-in on the class path: key, name and vendor from atlassian-plugin.xml (the root's key and
     * name, plugin-info/vendor's name), version from its Maven pom.properties. It counts as user-installed.
     */
    public static StubPlugin fromClassPath(ClassLoader classLoader) {
        try (InputStream xml = classLoader.getResourceAsStream("atlassian-plugin.xml");
             InputStream pom = classLoader.getResourceAsStream(POM_PROPERTIES)) {
            if (xml == null || pom == null) {
                throw new IllegalStateException("atlassian-plugin.xml or " + POM_PROPERTIES + " is not on the class path");
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder().parse(xml).getDocumentElement();
            NodeList vendors = root.getElementsByTagName("vendor");
            String vendor = vendors.getLength() > 0 ? ((Element) vendors.item(0)).getAttribute("name") : null;
            Properties props = new Properties();
            props.load(pom);
            return new StubPlugin(root.getAttribute("key"), root.getAttribute("name"), props.getProperty("version"), vendor, true);
        } catch (IOException | javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            throw new IllegalStateException("Cannot read the plug-in descriptor", e);
        }
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PluginInformation getPluginInformation() {
        return information;
    }

    @Override
    public PluginState getPluginState() {
        return PluginState.ENABLED;
    }

    public boolean isUserInstalled() {
        return userInstalled;
    }
}
