package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import testsupport.Host;

/** Shared steps of the SAML job tests: the launcher's /idp added through the setup wizard, and a browser sign-in. */
final class SamlIdps {
    static final String SETUP = Host.PLUGIN + "/idp-setup";

    private SamlIdps() {
    }

    static String token(Host.Client admin, String page) {
        return field(admin.get(page).body(), "krb_token");
    }

    static String field(String html, String name) {
        // The name attribute must come right before value, as name="x" value="y".
        return OpsPages.first(html, "name=\"" + name + "\" value=\"([^\"]*)\"");
    }

    static JSONObject action(Host.Client admin, String token, JSONObject data) {
        HttpResponse<String> r = admin.post(SETUP, Map.of("krb_token", token, "data", data.toString()));
        // The HTTP status is added to the JSON body under "status", so the body must be a JSON
        // object.
        return new JSONObject(r.body()).put("status", r.statusCode());
    }

    /** Adds the launcher's identity provider from its metadata URL (plus the extra idp fields), names users by the "name" claim; returns its id. */
    static String addLauncherIdp(Host.Client admin, JSONObject extra) {
        // One CSRF token serves every setup post of this admin session.
        String token = token(admin, SETUP);
        JSONObject metadata = action(admin, token, new JSONObject().put("action", "SAML_IMPORT_METADATA_FROM_URL")
                .put("metadata_url", admin.baseUrl + "/idp/metadata"));
        assertEquals(200, metadata.getInt("status"), metadata.toString());
        JSONObject meta = metadata.getJSONObject("data");
        // IDP_ID asks the wizard for a new provider id.
        String id = action(admin, token, new JSONObject().put("action", "IDP_ID")).getJSONObject("data").getString("idp_id");
        JSONArray certificates = new JSONArray();
        // The metadata's certificate objects are reduced to their base_64_cert strings.
        meta.getJSONArray("certificates").forEach(c -> certificates.put(((JSONObject) c).getString("base_64_cert")));
        JSONObject idp = new JSONObject().put("idp_id", id).put("kind", "GENERIC").put("display_name", "Launcher IdP " + id)
                .put("location", meta.getString("location")).put("certificates", certificates).put("metadata_url", admin.baseUrl + "/idp/metadata");
        // Extra fields are applied last, so they override the built ones, idp_id included.
        extra.keySet().forEach(key -> idp.put(key, extra.get(key)));
        JSONObject created = action(admin, token, new JSONObject().put("action", "SAML_CREATE").put("username_attribute", "NAME").put("idp", idp));
        assertEquals(200, created.getInt("status"), created.toString());
        return id;
    }

    static org.obredor.atlaskerb.identityproviders.IdpConfiguration config(String id) {
        return Host.bean(org.obredor.atlaskerb.saml.IdpConfManager.class).getIdentityProviderById(id);
    }

    static String sp(String id, String what) {
        return "/plugins/servlet/no.obredor.saml/sp/" + id + "/" + what;
    }

    /** From the SP's login URL to the identity provider's auto-POST form, signing in there as the user; returns the form. */
    static String idpForm(Host.Client browser, String loginPath, String user) {
        HttpResponse<String> start = browser.get(loginPath);
        assertEquals(302, start.statusCode(), start.body());
        String toIdp = start.headers().firstValue("Location").orElseThrow();
        assertTrue(toIdp.startsWith(browser.baseUrl + "/idp?SAMLRequest="), toIdp);
        return signInAt(browser, toIdp, user);
    }

    /** From a service provider's redirect to the identity provider to its auto-POST form, signing in there as the user. */
    static String signInAt(Host.Client browser, String toIdp, String user) {
        HttpResponse<String> idp = browser.get(toIdp);
        assertEquals(302, idp.statusCode(), idp.body());
        String loginForm = idp.headers().firstValue("Location").orElseThrow();
        // 7 is the length of "return=". The rest of the URL is decoded, e.g. "%2Fidp%3Fx" becomes
        // "/idp?x".
        String back = URLDecoder.decode(loginForm.substring(loginForm.indexOf("return=") + 7), StandardCharsets.UTF_8);
        // At the launcher's identity provider each user's password is the user name.
        HttpResponse<String> signedIn = browser.post("/idp/login", Map.of("username", user, "password", user, "return", back));
        assertEquals(302, signedIn.statusCode(), signedIn.body());
        HttpResponse<String> form = browser.get(signedIn.headers().firstValue("Location").orElseThrow());
        assertEquals(200, form.statusCode(), form.body());
        return form.body();
    }

    /** Posts the identity provider's form (SAMLResponse, RelayState) to its action, the assertion consumer. */
    static HttpResponse<String> postForm(Host.Client browser, String form) {
        // The first action attribute of the form is the assertion consumer.
        Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(form);
        assertTrue(action.find(), form);
        // A form without RelayState posts it as an empty string.
        String relay = form.contains("name=\"RelayState\"") ? field(form, "RelayState") : "";
        return browser.post(action.group(1), Map.of("SAMLResponse", field(form, "SAMLResponse"), "RelayState", relay));
    }
}
