package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.Inflater;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.Signer;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;
import testsupport.Host;

/**
 * The launcher's /idp signs users in but sends no SessionIndex and has no logout service, so the test plays the identity
 * provider's part for single logout: it re-signs the launcher's Response with its own key, adding a SessionIndex, and
 * answers or sends the logout messages itself.
 */
@DisplayName("Job 04: SAML logout and single logout")
class Job04SamlLogoutTest {
    private static final String SLO = "/test-idp/slo";
    private static BasicX509Credential idpKey;
    private static String id;

    @BeforeAll
    static void idpWithSingleLogout() throws Exception {
        Host.licensed(true);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=test identity provider");
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(System.currentTimeMillis() - 86_400_000L), new Date(System.currentTimeMillis() + 86_400_000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        idpKey = new BasicX509Credential(cert, keys.getPrivate());

        Host.Client admin = Host.client().login("admin", "admin");
        id = SamlIdps.addLauncherIdp(admin, new JSONObject().put("certificates",
                new JSONArray().put(Base64.getEncoder().encodeToString(cert.getEncoded()))));
        String page = Host.PLUGIN + "/providers/" + id + "/single-logout";
        HttpResponse<String> saved = admin.post(page, Map.of("krb_token", SamlIdps.token(admin, page), "action", "editSingleLogout",
                "singleLogoutEnabled", "on", "logoutUrl", admin.baseUrl + SLO, "logoutReturnUrl", admin.baseUrl + "/signed-out"));
        assertEquals(200, saved.statusCode(), saved.body());
        assertTrue(SamlIdps.config(id).isSingleLogoutEnabled());
    }

    @AfterAll
    static void unlicense() {
        Host.licensed(false);
    }

    /** Signs in through the launcher's /idp, the Response re-signed by the test's key with the session index; returns the NameID. */
    private static String signIn(Host.Client browser, String user, String sessionIndex) throws Exception {
        String form = SamlIdps.idpForm(browser, SamlIdps.sp(id, "login"), user);
        Response response = (Response) XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(),
                new ByteArrayInputStream(Base64.getDecoder().decode(SamlIdps.field(form, "SAMLResponse"))));
        response.getAssertions().get(0).getAuthnStatements().get(0).setSessionIndex(sessionIndex);
        org.opensaml.xmlsec.signature.Signature signature = (org.opensaml.xmlsec.signature.Signature) XMLObjectSupport
                .buildXMLObject(org.opensaml.xmlsec.signature.Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(idpKey);
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        response.setSignature(signature);
        XMLObjectSupport.marshall(response);
        Signer.signObject(signature);
        String xml = SerializeSupport.nodeToString(response.getDOM());
        HttpResponse<String> consumed = browser.post(SamlIdps.sp(id, "login"), Map.of("SAMLResponse",
                Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)), "RelayState", SamlIdps.field(form, "RelayState")));
        assertEquals(302, consumed.statusCode(), consumed.body());
        assertEquals(200, browser.get("/rest/ksso/1.0/ping").statusCode());
        return response.getAssertions().get(0).getSubject().getNameID().getValue();
    }

    /** The HTTP-Redirect binding query for a message, signed with the test's key when asked. */
    private static String redirectQuery(String param, String xml, boolean signed) throws Exception {
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true))) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        String query = param + "=" + URLEncoder.encode(Base64.getEncoder().encodeToString(deflated.toByteArray()), StandardCharsets.UTF_8);
        if (signed) {
            query += "&SigAlg=" + URLEncoder.encode(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256, StandardCharsets.UTF_8);
            Signature rsa = Signature.getInstance("SHA256withRSA");
            rsa.initSign(idpKey.getPrivateKey());
            rsa.update(query.getBytes(StandardCharsets.UTF_8));
            query += "&Signature=" + URLEncoder.encode(Base64.getEncoder().encodeToString(rsa.sign()), StandardCharsets.UTF_8);
        }
        return query;
    }

    /** The message the service provider sent to the test's logout service. */
    private static String sentToIdp(HttpResponse<String> redirect, String param) throws Exception {
        String location = redirect.headers().firstValue("Location").orElse("");
        assertTrue(location.startsWith(Host.get().baseUrl + SLO + "?"), location);
        Matcher m = Pattern.compile("[?&]" + param + "=([^&]+)").matcher(location);
        assertTrue(m.find(), location);
        byte[] raw = Base64.getDecoder().decode(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8));
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(raw), new Inflater(true))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String logoutRequest(String nameId, String sessionIndex) {
        return "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                + " ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now() + "\" Destination=\""
                + Host.get().baseUrl + SamlIdps.sp(id, "logout") + "\"><saml:Issuer>" + Host.get().baseUrl + "/idp</saml:Issuer><saml:NameID>"
                + nameId + "</saml:NameID><samlp:SessionIndex>" + sessionIndex + "</samlp:SessionIndex></samlp:LogoutRequest>";
    }

    @Test
    void hostLogoutEndsTheSessionAtTheIdpAndItsAnswerReturnsTheUser() throws Exception {
        Host.Client browser = Host.client();
        signIn(browser, "alice", "alice-session");

        HttpResponse<String> logout = browser.get("/logout");
        String init = logout.headers().firstValue("Location").orElse("");
        assertTrue(init.contains(SamlIdps.sp(id, "logout") + "?action=init"), logout.statusCode() + " " + init);
        HttpResponse<String> toIdp = browser.get(init);
        String request = sentToIdp(toIdp, "SAMLRequest");
        assertTrue(request.contains("alice-session"), request);
        assertTrue(toIdp.headers().firstValue("Location").get().contains("&Signature="));
        assertTrue(browser.get("/rest/ksso/1.0/ping").statusCode() >= 400);

        String requestId = request.replaceAll("(?s).*?LogoutRequest[^>]* ID=\"([^\"]+)\".*", "$1");
        String answer = "<samlp:LogoutResponse xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"_" + UUID.randomUUID()
                + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now() + "\" Destination=\"" + Host.get().baseUrl + SamlIdps.sp(id, "logout")
                + "\" InResponseTo=\"" + requestId + "\"><saml:Issuer xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">"
                + Host.get().baseUrl + "/idp</saml:Issuer><samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/>"
                + "</samlp:Status></samlp:LogoutResponse>";
        HttpResponse<String> back = browser.get(SamlIdps.sp(id, "logout") + "?" + redirectQuery("SAMLResponse", answer, true));
        assertEquals(302, back.statusCode(), back.body());
        assertEquals(Host.get().baseUrl + "/signed-out", back.headers().firstValue("Location").orElse(""));
    }

    @Test
    void idpInitiatedLogoutNeedsASignedRequestForTheSession() throws Exception {
        Host.Client browser = Host.client();
        String nameId = signIn(browser, "bob", "bob-session");
        String logout = SamlIdps.sp(id, "logout") + "?";

        String unsigned = sentToIdp(browser.get(logout + redirectQuery("SAMLRequest", logoutRequest(nameId, "bob-session"), false)), "SAMLResponse");
        assertTrue(unsigned.contains("status:Requester"), unsigned);
        String otherSession = sentToIdp(browser.get(logout + redirectQuery("SAMLRequest", logoutRequest(nameId, "another"), true)), "SAMLResponse");
        assertTrue(otherSession.contains("status:UnknownPrincipal"), otherSession);
        assertEquals(200, browser.get("/rest/ksso/1.0/ping").statusCode());

        String ok = sentToIdp(browser.get(logout + redirectQuery("SAMLRequest", logoutRequest(nameId, "bob-session"), true)), "SAMLResponse");
        assertTrue(ok.contains("status:Success"), ok);
        assertTrue(browser.get("/rest/ksso/1.0/ping").statusCode() >= 400);
    }

    @Test
    void withoutASamlSessionHostLogoutIsLeftToTheHost() {
        HttpResponse<String> plain = Host.client().login("carol", "carol").get("/logout");
        assertEquals(Host.get().baseUrl + "/login.jsp", plain.headers().firstValue("Location").orElse("").replaceFirst("^/", Host.get().baseUrl + "/"));
        assertEquals(404, Host.client().get(SamlIdps.sp("unknownidp", "logout")).statusCode());
    }
}
