/*
 * Boots OpenSAML before SAML objects are built or parsed. init() names each library initializer
 * class and then runs InitializationService, which loads the initializers registered as services.
 * main() is a separate helper that reads the same service files and prints the lines that make up
 * the list in init().
 */
package org.obredor.samllib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.config.Initializer;
import org.opensaml.core.metrics.impl.MetricRegistryInitializer;
import org.opensaml.core.xml.config.GlobalParserPoolInitializer;
import org.opensaml.saml.config.impl.SAMLConfigurationInitializer;
import org.opensaml.saml.config.impl.XMLObjectProviderInitializer;
import org.opensaml.security.config.impl.ClientTLSValidationConfiguratonInitializer;
import org.opensaml.security.config.impl.HttpClientSecurityConfigurationInitalizer;
import org.opensaml.xmlsec.config.GlobalAlgorithmRegistryInitializer;
import org.opensaml.xmlsec.config.impl.ApacheXMLSecurityInitializer;
import org.opensaml.xmlsec.config.impl.GlobalSecurityConfigurationInitializer;
import org.opensaml.xmlsec.config.impl.JavaCryptoValidationInitializer;

public class OpenSamlInit {

    public static void init() {
        // Each getName() result is discarded. A class literal loads the class without running its
        // static initializer, so these lines only make each initializer class a direct reference
        // of this code.
        XMLObjectProviderInitializer.class.getName();
        SAMLConfigurationInitializer.class.getName();
        // Written fully qualified because the core and xmlsec initializers share this simple name
        // with the imported SAML one.
        org.opensaml.core.xml.config.XMLObjectProviderInitializer.class.getName();
        GlobalParserPoolInitializer.class.getName();
        MetricRegistryInitializer.class.getName();

        GlobalAlgorithmRegistryInitializer.class.getName();
        HttpClientSecurityConfigurationInitalizer.class.getName();
        ClientTLSValidationConfiguratonInitializer.class.getName();
        JavaCryptoValidationInitializer.class.getName();
        org.opensaml.xmlsec.config.impl.XMLObjectProviderInitializer.class.getName();
        ApacheXMLSecurityInitializer.class.getName();

        GlobalSecurityConfigurationInitializer.class.getName();



        try {
            // Any initializer failure is rethrown unchecked, so callers cannot continue with a
            // partly configured library.
            InitializationService.initialize();

        } catch (InitializationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String [] args) throws IOException {

        // Reads every META-INF/services file for Initializer on the classpath and prints each
        // line, blank ones included, as a statement ready to paste into init().
        Enumeration<URL> resources = OpenSamlInit.class.getClassLoader().getResources("META-INF/services/" + Initializer.class.getName());
        while (resources.hasMoreElements()) {
            URL url = resources.nextElement();
            BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8));
            String line;
            while ( (line = br.readLine()) != null) {
                System.out.println(line + ".class.getName();");
            }
        }
    }
}
