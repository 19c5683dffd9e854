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
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.samllib.OpenSamlInit;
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
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.SignatureSigningParameters;
import org.opensaml.xmlsec.context.SecurityParametersContext;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.SignatureValidator;

import testsupport.Host;

/** The library's own contract: IdpServlet as the launcher serves it at /idp for its users, with keys from SamlKeyGenerator. */
@DisplayName("Job 20: SAML library tools")
class Job20SamlLibraryTest {
    private static final String ACS = "http://sp.test/acs";
    private static final SamlKeyGenerator KEYS = new SamlKeyGenerator(new SecureRandom());
    private static String sp;
    private static String idpUrl;
    private static Credential spCredential;

    @BeforeAll
    static void start() {
        OpenSamlInit.init();
        sp = Host.get().baseUrl + SamlIdps.sp("job20", "login");
        idpUrl = Host.get().baseUrl + "/idp";
        // the plug-in makes its service provider's key when it first serves its metadata
        assertEquals(200, Host.client().get(SamlIdps.sp("job20", "metadata.xml")).statusCode());
        spCredential = Host.bean(IdpConfManager.class).getSpSigningCredential();
    }

    @Test
    void signedRequestOfALoggedInUserGetsASignedResponseForTheServiceProvider() throws Exception {
        String form = SamlIdps.signInAt(Host.client(), redirect("_req1", false, spCredential), "alice");
        assertTrue(form.contains("action=\"" + ACS + "\""), form);

        String encoded = OpsPages.first(form, "name=\"SAMLResponse\" value=\"([^\"]+)\"");
        Response response = (Response) XMLObjectSupport.unmarshallFromInputStream(
                org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport.getParserPool(), new ByteArrayInputStream(Base64.getDecoder().decode(encoded)));
        String certificate = OpsPages.first(Host.client().get("/idp/metadata").body(), "X509Certificate>([^<]+)<");
        SignatureValidator.validate(response.getSignature(), new BasicX509Credential((X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certificate)))));
        assertEquals("_req1", response.getInResponseTo());
        Assertion assertion = response.getAssertions().get(0);
        assertEquals("alice@example.com", assertion.getSubject().getNameID().getValue());
        assertEquals(ACS, assertion.getSubject().getSubjectConfirmations().get(0).getSubjectConfirmationData().getRecipient());
        assertEquals(sp, assertion.getConditions().getAudienceRestrictions().get(0).getAudiences().get(0).getAudienceURI());
        assertEquals("alice", ((XSString) assertion.getAttributeStatements().get(0).getAttributes().get(0).getAttributeValues().get(0)).getValue());
    }

    @Test
    void requestsNotSignedByTheKnownServiceProviderAreRefused() throws Exception {
        assertEquals(400, Host.client().get(redirect("_req2", false, credential("other.test", null))).statusCode(), "signed with another key");
        assertEquals(400, Host.client().get(redirect("_req3", false, spCredential).replace(
                "SAMLRequest=", "RelayState=x&SAMLRequest=")).statusCode(), "signature no longer covers the query");
        assertEquals(400, Host.client().get(redirect("_req6", false, spCredential, "urn:other:sp")).statusCode(), "unknown issuer");
        assertEquals(400, Host.client().get(redirect("_req8", false, null)).statusCode(), "not signed");
    }

    @Test
    void missingOrStaleLoginIsHandedToTheCallersLogin() throws Exception {
        Host.Client browser = Host.client();
        HttpResponse<String> anonymous = browser.get(redirect("_req4", false, spCredential));
        assertEquals(302, anonymous.statusCode());
        assertTrue(anonymous.headers().firstValue("Location").orElse("").startsWith(idpUrl + "/login?return="), anonymous.headers().toString());

        SamlIdps.signInAt(browser, redirect("_req5", false, spCredential), "alice");
        assertEquals(302, browser.get(redirect("_req7", true, spCredential)).statusCode(), "ForceAuthn needs a fresh login");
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

    private static Credential credential(String host, String password) throws IOException {
        File file = Files.createTempFile(host, ".jks").toFile();
        try {
            KEYS.writeKeyStore(file, KEYS.generateKeyStore(host, password));
            return KEYS.getSpSigningCredentials(file, password);
        } finally {
            Files.deleteIfExists(file.toPath());
        }
    }

    /** The HTTP-Redirect URL a service provider sends the browser to, signed with the credential. */
    private static String redirect(String id, boolean forceAuthn, Credential signer) throws Exception {
        return redirect(id, forceAuthn, signer, sp);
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
        SignatureSigningParameters params = new SignatureSigningParameters();
        params.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        params.setSigningCredential(signer);
        params.setSignatureCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        context.getSubcontext(SecurityParametersContext.class, true).setSignatureSigningParameters(params);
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
}
