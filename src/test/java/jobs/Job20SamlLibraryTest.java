package jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.obredor.samllib.IdpServlet;
import org.obredor.samllib.OpenSamlInit;
import org.obredor.samllib.spi.Identity;
import org.obredor.samllib.spi.IdentityProviderSpi;
import org.obredor.samllib.tools.SamlKeyGenerator;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.messaging.context.MessageContext;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.messaging.context.SAMLEndpointContext;
import org.opensaml.saml.common.messaging.context.SAMLPeerEntityContext;
import org.opensaml.saml.saml2.binding.encoding.impl.HTTPRedirectDeflateEncoder;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.impl.AuthnRequestBuilder;
import org.opensaml.saml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml.saml2.metadata.impl.SingleSignOnServiceBuilder;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.security.credential.Credential;
import org.opensaml.xmlsec.SignatureSigningParameters;
import org.opensaml.xmlsec.context.SecurityParametersContext;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.SignatureValidator;

import testsupport.Host;

/** The library's own contract: IdpServlet for a caller's IdentityProviderSpi, in its own Jetty, with keys from SamlKeyGenerator. */
@DisplayName("Job 20: SAML library tools")
class Job20SamlLibraryTest {
    private static final String SP = "urn:test:sp";
    private static final String ACS = "http://sp.test/acs";
    private static final SamlKeyGenerator KEYS = new SamlKeyGenerator(new SecureRandom());
    private static Server server;
    private static String idpUrl;
    private static Credential spCredential;
    private static Credential idpCredential;
    private static File idpKeyFile;
    private static final AtomicReference<String> loggedIn = new AtomicReference<>();

    @BeforeAll
    static void start() throws Exception {
        OpenSamlInit.init();
        spCredential = credential("sp.test", "sp-secret");
        idpKeyFile = Files.createTempFile("idp", ".jks").toFile();
        KEYS.writeKeyStore(idpKeyFile, KEYS.generateKeyStore("idp.test", null));
        idpCredential = KEYS.getSpSigningCredentials(idpKeyFile, null);

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new IdpServlet(new TestIdp())), "/idp");
        server.setHandler(context);
        server.start();
        idpUrl = "http://localhost:" + connector.getLocalPort() + "/idp";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        Files.deleteIfExists(idpKeyFile.toPath());
    }

    @Test
    void signedRequestOfALoggedInUserGetsASignedResponseForTheServiceProvider() throws Exception {
        loggedIn.set("alice");
        HttpResponse<String> page = client().get(redirect("_req1", false, spCredential));
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains("action=\"" + ACS + "\""), page.body());

        String encoded = OpsPages.first(page.body(), "name=\"SAMLResponse\" value=\"([^\"]+)\"");
        Response response = (Response) XMLObjectSupport.unmarshallFromInputStream(
                org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport.getParserPool(), new ByteArrayInputStream(Base64.getDecoder().decode(encoded)));
        SignatureValidator.validate(response.getSignature(), idpCredential);
        assertEquals("_req1", response.getInResponseTo());
        Assertion assertion = response.getAssertions().get(0);
        assertEquals("alice@example.com", assertion.getSubject().getNameID().getValue());
        assertEquals(ACS, assertion.getSubject().getSubjectConfirmations().get(0).getSubjectConfirmationData().getRecipient());
        assertEquals(SP, assertion.getConditions().getAudienceRestrictions().get(0).getAudiences().get(0).getAudienceURI());
        assertEquals("Alice", ((XSString) assertion.getAttributeStatements().get(0).getAttributes().get(0).getAttributeValues().get(0)).getValue());
    }

    @Test
    void requestsNotSignedByTheKnownServiceProviderAreRefused() throws Exception {
        loggedIn.set("alice");
        assertEquals(400, client().get(redirect("_req2", false, credential("other.test", null))).statusCode(), "signed with another key");
        assertEquals(400, client().get(redirect("_req3", false, spCredential).replace(
                "SAMLRequest=", "RelayState=x&SAMLRequest=")).statusCode(), "signature no longer covers the query");
        assertEquals(400, client().get(redirect("_req6", false, spCredential, "urn:other:sp")).statusCode(), "unknown issuer");
    }

    @Test
    void missingOrStaleLoginIsHandedToTheCallersLogin() throws Exception {
        loggedIn.set(null);
        HttpResponse<String> anonymous = client().get(redirect("_req4", false, spCredential));
        assertEquals(302, anonymous.statusCode());
        assertEquals("/login", anonymous.headers().firstValue("Location").map(l -> l.replaceAll("^https?://[^/]+", "")).orElse(""));

        loggedIn.set("alice");
        assertEquals(302, client().get(redirect("_req5", true, spCredential)).statusCode(), "ForceAuthn needs a fresh login");
    }

    @Test
    void keyStoreKeepsItsCertificateAndItsKeyUnderTheNewPassword() throws Exception {
        File file = Files.createTempFile("sp", ".jks").toFile();
        try {
            KeyStore store = KEYS.generateKeyStore("sp.test", "first");
            KEYS.writeKeyStore(file, store);
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(KEYS.getSigningCertificate(file)));
            assertEquals("CN=sp.test", cert.getSubjectX500Principal().getName());
            assertArrayEquals(store.getCertificate(SamlKeyGenerator.KEY_ALIAS).getEncoded(), cert.getEncoded());

            KEYS.updatePassword(file, "first", "second");
            assertNotNull(KEYS.getPrivateKey(file, "second"));
            assertThrows(RuntimeException.class, () -> KEYS.getPrivateKey(file, "first"));
            cert.verify(KEYS.getSpSigningCredentials(file, "second").getPublicKey());
        } finally {
            Files.deleteIfExists(file.toPath());
        }
    }

    private static Host.Client client() {
        return new Host.Client(idpUrl);
    }

    private static Credential credential(String host, String password) throws IOException {
        File file = Files.createTempFile(host, ".jks").toFile();
        try {
            KEYS.writeKeyStore(file, KEYS.generateKeyStore(host, password));
            return KEYS.getSpSigningCredentials(file, password);
        } finally {
            Files.deleteIfExists(file.toPath());
        }
    }

    /** The HTTP-Redirect URL a service provider sends the browser to, signed when a credential is given. */
    private static String redirect(String id, boolean forceAuthn, Credential signer) throws Exception {
        return redirect(id, forceAuthn, signer, SP);
    }

    private static String redirect(String id, boolean forceAuthn, Credential signer, String spEntityId) throws Exception {
        AuthnRequest request = new AuthnRequestBuilder().buildObject();
        request.setID(id);
        request.setIssueInstant(DateTime.now());
        request.setDestination(idpUrl);
        request.setAssertionConsumerServiceURL(ACS);
        request.setForceAuthn(forceAuthn);
        Issuer issuer = new IssuerBuilder().buildObject();
        issuer.setValue(spEntityId);
        request.setIssuer(issuer);

        MessageContext<SAMLObject> context = new MessageContext<>();
        context.setMessage(request);
        SingleSignOnService endpoint = new SingleSignOnServiceBuilder().buildObject();
        endpoint.setLocation(idpUrl);
        context.getSubcontext(SAMLPeerEntityContext.class, true).getSubcontext(SAMLEndpointContext.class, true).setEndpoint(endpoint);
        if (signer != null) {
            SignatureSigningParameters params = new SignatureSigningParameters();
            params.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
            params.setSigningCredential(signer);
            params.setSignatureCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
            context.getSubcontext(SecurityParametersContext.class, true).setSignatureSigningParameters(params);
        }
        AtomicReference<String> location = new AtomicReference<>();
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(Job20SamlLibraryTest.class.getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendRedirect")) {
                        location.set((String) args[0]);
                    }
                    return null;
                });
        HTTPRedirectDeflateEncoder encoder = new HTTPRedirectDeflateEncoder();
        encoder.setHttpServletResponse(response);
        encoder.setMessageContext(context);
        encoder.initialize();
        encoder.encode();
        return location.get();
    }

    /** The caller's side of the library: one service provider, a logged-in user chosen by the test. */
    static class TestIdp implements IdentityProviderSpi {
        private final AtomicInteger ids = new AtomicInteger();

        public boolean isServiceProvider(String spEntityId) {
            return SP.equals(spEntityId);
        }

        public Credential getServiceProviderCredential(String spEntityId) {
            return spCredential;
        }

        public Credential getSigningCredential() {
            return idpCredential;
        }

        public String nextResponseID() {
            return "_resp" + ids.incrementAndGet();
        }

        public String nextAssertionID() {
            return "_assert" + ids.incrementAndGet();
        }

        public String getLocation() {
            return "http://idp.test";
        }

        public Optional<Identity> getLoggedInIdentity(HttpServletRequest request) {
            String name = loggedIn.get();
            return Optional.ofNullable(name).map(n -> new Identity() {
                public String getName() {
                    return n.substring(0, 1).toUpperCase() + n.substring(1);
                }

                public String getEmailAddress() {
                    return n + "@example.com";
                }
            });
        }

        public void initiateLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.sendRedirect("/login");
        }

        public boolean hasAuthenticated(HttpServletRequest request) {
            return false;
        }

        public Optional<Identity> getIdentity(String nonce) {
            return Optional.empty();
        }
    }
}
