/*
 * Exercises the plug-in's admin pages for SAML identity providers as a signed-in admin. It covers
 * adding a provider and changing its integration, metadata, SAML, JIT, group and user-lookup
 * settings, rotating the service provider's signing certificates, and what the setup wizard
 * refuses. Each test posts forms with a CSRF token read through SamlIdps.token. It then checks the
 * outcome either by reading the stored configuration back through SamlIdps.config or the manager
 * bean, or by loading the pages and endpoints that use it. Certificates are compared after parsing
 * them with the JDK's X.509 factory, both from the download link and from the SP metadata.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.saml.cert.UpdateCertMetadataJobRunner;

import testsupport.Host;

@DisplayName("Job 06: identity-provider setup and settings")
class Job06IdpSetupTest {

    private static String provider(String id) {
        // Base path of one provider's admin pages, to which each page name is appended.
        return Host.PLUGIN + "/providers/" + id;
    }

    private static HttpResponse<String> multipart(Host.Client client, String path, Map<String, String> fields) {
        // nanoTime makes the boundary differ on every call; the parts are written by hand with
        // CRLF line ends, as multipart/form-data requires.
        String boundary = "----samltest" + System.nanoTime();
        StringBuilder body = new StringBuilder();
        // Each field becomes one part: a boundary line, a Content-Disposition header naming the
        // field, a blank line, then the raw value.
        fields.forEach((k, v) -> body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(k)
                .append("\"\r\n\r\n").append(v).append("\r\n"));
        // The closing boundary ends with a trailing "--", which marks the end of the body.
        body.append("--").append(boundary).append("--\r\n");
        // The boundary in the Content-Type header must match the one written into the body, or the
        // server cannot split the parts.
        return client.send("POST", path, "multipart/form-data; boundary=" + boundary, body.toString());
    }

    @Test
    void adminAddsAnIdpWhoseMetadataIsRefreshedAndThenDisablesAndRemovesIt() throws Exception {
        Host.Client admin = Host.client().login("admin", "admin");
        // The provider addLauncherIdp creates points at the host's /idp endpoint, as the first
        // assertion checks.
        String id = SamlIdps.addLauncherIdp(admin, new JSONObject());
        SamlIdpConfiguration added = (SamlIdpConfiguration) SamlIdps.config(id);
        assertEquals(Host.get().baseUrl + "/idp", added.getIdpURL());
        // Reference certificate that the metadata refresh must restore later in this test.
        byte[] idpCert = added.getSigningCerts().get(0);

        assertTrue(admin.get(Host.PLUGIN + "/providers").body().contains(id));
        HttpResponse<String> overview = admin.get(provider(id) + "/overview");
        assertEquals(200, overview.statusCode());
        assertTrue(overview.body().contains("Launcher IdP " + id), overview.body());
        // Posting the integration form back unchanged must redirect and leave the IdP URL as it
        // was.
        Map<String, String> integration = OpsPages.form(admin.get(provider(id) + "/idp-integration").body(), "idp-integration");
        assertEquals(302, admin.post(provider(id) + "/idp-integration", integration).statusCode());
        assertEquals(Host.get().baseUrl + "/idp", ((SamlIdpConfiguration) SamlIdps.config(id)).getIdpURL());

        // metadata page: keep the URL and refresh automatically
        String token = SamlIdps.token(admin, provider(id) + "/metadata");
        // The metadata page takes multipart; refreshAuto "on" is what a checked box sends.
        HttpResponse<String> saved = multipart(admin, provider(id) + "/metadata", Map.of("krb_token", token, "action", "updateMetadata",
                "metadataURL", Host.get().baseUrl + "/idp/metadata", "refreshAuto", "on"));
        // Any status below 400 counts as saved, whether a page or a redirect.
        assertTrue(saved.statusCode() < 400, saved.body());
        assertTrue(((SamlIdpConfiguration) SamlIdps.config(id)).isAutoRefreshMetadataEnabled());

        // a stale certificate is replaced by the refresh job from the metadata URL
        Host.bean(IdpConfManager.class).updateIdpConfiguration(IdpConfigurationBuilder.of((SamlIdpConfiguration) SamlIdps.config(id))
                .setSigningCerts(List.of(spMetadataCert(admin, id).getEncoded())).build());
        // Storing the SP's own metadata certificate as the provider's signing certificate makes
        // the stored value differ from idpCert.
        assertFalse(java.util.Arrays.equals(idpCert, ((SamlIdpConfiguration) SamlIdps.config(id)).getSigningCerts().get(0)));
        // Running the refresh job directly, without waiting for a schedule, refetches the metadata
        // from the stored URL and puts idpCert back.
        assertTrue(Host.bean(UpdateCertMetadataJobRunner.class).refreshSamlCertificatesFromMetadata().isSuccess());
        assertArrayEquals(idpCert, ((SamlIdpConfiguration) SamlIdps.config(id)).getSigningCerts().get(0));

        String listToken = SamlIdps.token(admin, Host.PLUGIN + "/providers");
        // The toggle flips the enabled flag; sent once here, it turns the provider off, after
        // which its login path answers 404.
        admin.post(Host.PLUGIN + "/providers", Map.of("krb_token", listToken, "toggle-enabled-idp", id));
        assertFalse(SamlIdps.config(id).isEnabled());
        assertEquals(404, Host.client().get(SamlIdps.sp(id, "login")).statusCode());
        // Reuses the providers page token read before the toggle.
        admin.post(Host.PLUGIN + "/providers", Map.of("krb_token", listToken, "removeIdp", id));
        // Once the provider is removed, config returns null.
        assertEquals(null, SamlIdps.config(id));
        assertFalse(admin.get(Host.PLUGIN + "/providers").body().contains(id));
    }

    /** The certificates page's Download link gives the active signing certificate, the one the SP metadata names first. */
    @Test
    void activeSigningCertificateIsDownloadedFromTheCertificatesPage() throws Exception {
        Host.Client admin = Host.client().login("admin", "admin");
        String certs = Host.PLUGIN + "/certs";
        String page = admin.get(certs).body();
        assertTrue(page.contains("<h2>Active</h2><p>CN="), page);
        // The first Download link on the page is taken; the same URL is reused below and returns
        // whichever certificate is active at the time.
        String download = OpsPages.first(page, "<a href=\"([^\"]+)\">Download</a>");
        Certificate active = downloaded(admin, download);
        // With id "certs" the SP metadata is read from that path, and its first X509Certificate
        // must be the active certificate.
        assertEquals(active, spMetadataCert(admin, "certs"));
        assertEquals(302, Host.client().get(download).statusCode(), "a signed-out browser is sent to log in");

        // addStandby adds a second certificate without changing the active one, as the download
        // right after it shows.
        assertEquals(302, admin.post(certs, Map.of("krb_token", SamlIdps.token(admin, certs), "addStandby", "1")).statusCode());
        // page is reassigned inside the call, so the assertion below checks the same fresh page
        // the form came from.
        Map<String, String> standby = OpsPages.form(page = admin.get(certs).body(), "certs");
        assertTrue(page.contains("<h2>Standby</h2><p>CN="), page);
        assertEquals(active, downloaded(admin, download));
        // Pressing promoteCert on the standby form makes the standby active; both the download URL
        // and the SP metadata then give the new certificate.
        admin.post(certs, with(standby, "promoteCert"));
        Certificate promoted = downloaded(admin, download);
        assertFalse(active.equals(promoted));
        assertEquals(promoted, spMetadataCert(admin, "certs"));

        // the first certificate becomes active again, and the one made here goes
        admin.post(certs, with(OpsPages.form(admin.get(certs).body(), "certs"), "promoteCert"));
        // The form is re-read before each press because promoting swaps the active and standby
        // roles; the delete then removes the certificate made in this test, now the standby.
        admin.post(certs, with(OpsPages.form(admin.get(certs).body(), "certs"), "deleteCert"));
        assertEquals(active, downloaded(admin, download));
        // No standby section remains, so the list is back to a single active certificate.
        assertFalse(admin.get(certs).body().contains("<h2>Standby</h2><p>"));
    }

    private static Map<String, String> with(Map<String, String> form, String button) {
        // Copies the map so the form read from the page stays reusable; the button's name with any
        // value marks it as pressed.
        Map<String, String> pressed = new HashMap<>(form);
        pressed.put(button, "1");
        return pressed;
    }

    private static Certificate downloaded(Host.Client admin, String url) throws Exception {
        HttpResponse<String> cer = admin.get(url);
        assertEquals(200, cer.statusCode());
        // The attachment file name must end in -saml-request-cert.cer, with the closing quote part
        // of the header value.
        assertTrue(cer.headers().firstValue("Content-Disposition").orElse("").endsWith("-saml-request-cert.cer\""), cer.headers().toString());
        // The body is text, and its US-ASCII bytes suit a PEM certificate, which the X.509 factory
        // accepts.
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cer.body().getBytes(StandardCharsets.US_ASCII)));
    }

    private static Certificate spMetadataCert(Host.Client admin, String id) throws Exception {
        String metadata = admin.get(SamlIdps.sp(id, "metadata.xml")).body();
        // The first regex keeps only the text of the first X509Certificate element, since (?s)
        // lets the lazy .*? cross lines and stop at the first match; the second removes whitespace
        // before the Base64 is decoded to DER.
        byte[] der = Base64.getDecoder().decode(metadata.replaceAll("(?s).*?X509Certificate>([^<]+)</.*", "$1").replaceAll("\\s", ""));
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    @Test
    void samlJitAndGroupSettingsAreStoredAndUsed() {
        Host.Client admin = Host.client().login("admin", "admin");
        String id = SamlIdps.addLauncherIdp(admin, new JSONObject());
        String token = SamlIdps.token(admin, provider(id) + "/samlsettings");
        // The issuer has surrounding spaces, and the check below finds ">urn:test:sp</", so it is
        // stored trimmed; usePostBinding makes the login answer with a form page instead of a
        // redirect.
        HttpResponse<String> saml = admin.post(provider(id) + "/samlsettings", Map.ofEntries(Map.entry("krb_token", token),
                Map.entry("issuerPolicy", "CUSTOM"), Map.entry("issuer", " urn:test:sp "), Map.entry("allowCreate", "TRUE"),
                Map.entry("nameIdFormat", "CUSTOM"), Map.entry("customNameIdFormat", "urn:test:format"), Map.entry("requestedAuthnContext", "DO_NOT_SEND"),
                Map.entry("requestedAuthnContextComparison", "exact"), Map.entry("authnContextClassRef", ""), Map.entry("usePostBinding", "on")));
        assertEquals(302, saml.statusCode(), saml.body());
        // the login now posts an AuthnRequest with the custom issuer
        HttpResponse<String> login = Host.client().get(SamlIdps.sp(id, "login"));
        assertEquals(200, login.statusCode());
        // The POST binding carries the AuthnRequest as plain Base64, so decoding alone yields the
        // XML.
        String request = new String(Base64.getDecoder().decode(SamlIdps.field(login.body(), "SAMLRequest")), StandardCharsets.UTF_8);
        assertTrue(request.contains(">urn:test:sp</"), request);
        // The form posts to the provider's URL, the host's /idp.
        assertTrue(login.body().contains("action=\"" + Host.get().baseUrl + "/idp\""), login.body());

        // The samlsettings token is reused for the JIT and groups posts; their answers are not
        // checked, only the configuration stored afterwards.
        admin.post(provider(id) + "/jit", Map.of("krb_token", token, "action", "editUserLookupSettings", "createJITUsers", "on"));
        admin.post(provider(id) + "/groups", Map.of("krb_token", token, "addDefaultGroup", "jira-users"));
        IdpConfiguration stored = SamlIdps.config(id);
        assertEquals(IdpConfiguration.UserNotFoundPolicy.CREATE, stored.getUserNotFoundPolicy());
        // The update policy stays NONE because only account creation was switched on.
        assertEquals(IdpConfiguration.UserUpdatePolicy.NONE, stored.getUserUpdatePolicy());
        assertTrue(stored.getDefaultGroups().contains("jira-users"), stored.getDefaultGroups().toString());
        assertEquals(IdpConfiguration.NameIdFormat.CUSTOM, ((SamlIdpConfiguration) stored).getNameIdFormat(), "the JIT and groups pages keep the name id format");

        // the user lookup page saves and shows its own provider, whatever provider's page was shown last
        String other = SamlIdps.addLauncherIdp(admin, new JSONObject());
        try {
            admin.get(provider(other) + "/userlookup");
            HttpResponse<String> lookup = admin.post(provider(id) + "/userlookup", Map.of("krb_token", token, "action", "editUserLookupSettings",
                    "userLookupTransform", "NONE"));
            assertEquals(200, lookup.statusCode(), lookup.body());
            // The answer for id must link to id's own login, not the other provider's.
            assertTrue(lookup.body().contains(SamlIdps.sp(id, "login")), lookup.body());
        } finally {
            admin.post(Host.PLUGIN + "/providers", Map.of("krb_token", token, "removeIdp", other));
        }
    }

    @Test
    void wizardRefusesIncompleteOrUnknownActionsAndNonAdmins() {
        Host.Client admin = Host.client().login("admin", "admin");
        String token = SamlIdps.token(admin, SamlIdps.SETUP);
        // The id "bad id!" and the missing fields give status 400 in the JSON reply, with each bad
        // or missing field named under data.
        JSONObject incomplete = SamlIdps.action(admin, token, new JSONObject().put("action", "SAML_CREATE")
                .put("idp", new JSONObject().put("idp_id", "bad id!").put("kind", "GENERIC")));
        assertEquals(400, incomplete.getInt("status"), incomplete.toString());
        for (String field : List.of("idp_id", "location", "certificates", "display_name")) {
            assertTrue(incomplete.getJSONObject("data").has(field), incomplete.toString());
        }
        JSONObject unknown = SamlIdps.action(admin, token, new JSONObject().put("action", "NO_SUCH_ACTION"));
        assertEquals(400, unknown.getInt("status"));
        // An unknown action is answered with the list of legal actions, which includes
        // SAML_CREATE.
        assertTrue(unknown.getJSONObject("data").getJSONArray("legal_actions").toList().contains("SAML_CREATE"));
        JSONObject badMetadata = SamlIdps.action(admin, token, new JSONObject().put("action", "SAML_IMPORT_METADATA_FROM_PASTE").put("metadata", "<x/>"));
        assertFalse(badMetadata.getBoolean("success"), badMetadata.toString());

        // Without krb_token the post is refused with 400, even for the admin.
        assertEquals(400, admin.post(SamlIdps.SETUP, Map.of("data", "{\"action\":\"IDP_ID\"}")).statusCode());
        // bob is signed in but is not an admin, so he gets 401 even with a token and data.
        assertEquals(401, Host.client().login("bob", "bob").post(SamlIdps.SETUP, Map.of("krb_token", token, "data", "{}")).statusCode());
    }
}
