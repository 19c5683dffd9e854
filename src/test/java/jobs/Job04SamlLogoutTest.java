/*
 * Tests SAML single logout between the plugin and the launcher's identity provider. One provider
 * is registered for the class and configured with /idp/logout as its logout service and a return
 * URL. signIn logs a user in and keeps the decoded Response so that its NameID and SessionIndex
 * can be reused. hostLogout follows the redirect chain from the host's /logout through the service
 * provider and the identity provider and back again, checking each hop. The provider id is shared
 * state, and the test that clears the return URL restores it in finally.
 */
package jobs;

import static jobs.Job05OidcLoginTest.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import testsupport.Host;

/** Single logout against the launcher's /idp and its single logout service, /idp/logout. */
@DisplayName("Job 04: SAML logout and single logout")
class Job04SamlLogoutTest {
    /**
     * A path on the host's base URL that serves as the logout return address.
     */
    private static final String RETURN_URL = "/signed-out";
    /**
     * Set in idpWithSingleLogout and used by every test of the class.
     */
    private static String id;

    @BeforeAll
    static void idpWithSingleLogout() {
        Host.licensed(true);
        id = SamlIdps.addLauncherIdp(Host.client().login("admin", "admin"), new JSONObject());
        singleLogout(Host.get().baseUrl + RETURN_URL);
        assertTrue(SamlIdps.config(id).isSingleLogoutEnabled());
    }

    @AfterAll
    static void unlicense() {
        Host.licensed(false);
    }

    /** The admin turns single logout on, with the identity provider's logout service and the return URL. */
    private static void singleLogout(String returnUrl) {
        Host.Client admin = Host.client().login("admin", "admin");
        String page = Host.PLUGIN + "/providers/" + id + "/single-logout";
        // The post carries the CSRF token that SamlIdps.token reads for this page.
        HttpResponse<String> saved = admin.post(page, Map.of("krb_token", SamlIdps.token(admin, page), "action", "editSingleLogout",
                "singleLogoutEnabled", "on", "logoutUrl", admin.baseUrl + "/idp/logout", "logoutReturnUrl", returnUrl));
        assertEquals(200, saved.statusCode(), saved.body());
    }

    /** Signs the user in through the launcher's /idp; returns the identity provider's Response. */
    private static String signIn(Host.Client browser, String user) {
        String form = SamlIdps.idpForm(browser, SamlIdps.sp(id, "login"), user);
        assertEquals(302, SamlIdps.postForm(browser, form).statusCode());
        assertEquals(200, browser.get("/rest/ksso/1.0/ping").statusCode());
        // Returns the decoded XML so that tests can pull the NameID and SessionIndex out of it.
        return new String(Base64.getDecoder().decode(SamlIdps.field(form, "SAMLResponse")), StandardCharsets.UTF_8);
    }

    /** The host's logout through the identity provider's logout service; returns the service provider's last answer. */
    private static HttpResponse<String> hostLogout(Host.Client browser) {
        HttpResponse<String> response = browser.get("/logout");
        // The expected hops in order: the host's /logout leads to the service provider's init
        // action, that leads to the provider's logout with a SAMLRequest, and that leads back to
        // the service provider with a SAMLResponse. Each redirect must contain its step before it
        // is followed.
        for (String step : List.of(SamlIdps.sp(id, "logout") + "?action=init", "/idp/logout?SAMLRequest=", SamlIdps.sp(id, "logout") + "?SAMLResponse=")) {
            String location = location(response);
            assertTrue(location.contains(step), response.statusCode() + " " + location);
            response = browser.get(location);
        }
        // Once the chain completes, the host session is gone.
        assertTrue(browser.get("/rest/ksso/1.0/ping").statusCode() >= 400);
        return response;
    }

    @Test
    void hostLogoutEndsTheSessionAtTheIdpAndReturnsTheUser() {
        Host.Client browser = Host.client();
        signIn(browser, "alice");
        HttpResponse<String> back = hostLogout(browser);
        // With a return URL set, the service provider's last answer redirects to it.
        assertEquals(Host.get().baseUrl + RETURN_URL, location(back));
        // signed out at the identity provider too: signing in again asks for the password
        SamlIdps.idpForm(browser, SamlIdps.sp(id, "login"), "alice");
    }

    @Test
    void withoutAReturnUrlLogoutEndsAtTheHostsLogoutPage() {
        // Clears the return URL; finally restores it for the other tests.
        singleLogout("");
        try {
            Host.Client browser = Host.client();
            signIn(browser, "alice");
            HttpResponse<String> back = hostLogout(browser);
            assertEquals(302, back.statusCode(), back.body());
            // Without a return URL, the last answer redirects to the host's own logout page with
            // its atl_token.
            assertTrue(location(back).contains("/Logout!default.jspa?atl_token="), location(back));
        } finally {
            singleLogout(Host.get().baseUrl + RETURN_URL);
        }
    }

    @Test
    void idpInitiatedLogoutEndsTheHostSessionOnlyWhenSigned() throws IOException {
        Host.Client browser = Host.client();
        String response = signIn(browser, "bob");
        // Builds a LogoutRequest from the identity provider carrying bob's NameID and
        // SessionIndex, but with no signature.
        String unsigned = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                + " ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now() + "\" Destination=\""
                + Host.get().baseUrl + SamlIdps.sp(id, "logout") + "\"><saml:Issuer>" + Host.get().baseUrl + "/idp</saml:Issuer><saml:NameID>"
                + OpsPages.first(response, "NameID[^>]*>([^<]+)<") + "</saml:NameID><samlp:SessionIndex>"
                + OpsPages.first(response, "SessionIndex=\"([^\"]+)\"") + "</samlp:SessionIndex></samlp:LogoutRequest>";
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        // With nowrap set to true the Deflater writes raw DEFLATE without a zlib header, as the
        // SAML redirect binding expects; the bytes are then Base64- and URL-encoded.
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true))) {
            out.write(unsigned.getBytes(StandardCharsets.UTF_8));
        }
        HttpResponse<String> refused = browser.get(SamlIdps.sp(id, "logout") + "?SAMLRequest="
                + URLEncoder.encode(Base64.getEncoder().encodeToString(deflated.toByteArray()), StandardCharsets.UTF_8));
        // The service provider answers with a Requester status, and bob stays signed in.
        assertTrue(browser.get(location(refused)).body().endsWith("status:Requester"));
        assertEquals(200, browser.get("/rest/ksso/1.0/ping").statusCode());

        // The launcher's provider sends its own logout request to the service provider named by
        // its login URL; following both redirects ends with Success and the host session ends.
        HttpResponse<String> toSp = browser.post("/idp/logout", Map.of("sp", Host.get().baseUrl + SamlIdps.sp(id, "login")));
        HttpResponse<String> answer = browser.get(location(toSp));
        assertTrue(browser.get(location(answer)).body().endsWith("status:Success"));
        assertTrue(browser.get("/rest/ksso/1.0/ping").statusCode() >= 400);
    }

    @Test
    void withoutASamlSessionHostLogoutIsLeftToTheHost() {
        HttpResponse<String> plain = Host.client().login("carol", "carol").get("/logout");
        // Without a SAML session, /logout redirects to the host's login page; a relative Location
        // is made absolute before the comparison.
        assertEquals(Host.get().baseUrl + "/login.jsp", plain.headers().firstValue("Location").orElse("").replaceFirst("^/", Host.get().baseUrl + "/"));
        // Logout for an unknown provider id answers 404.
        assertEquals(404, Host.client().get(SamlIdps.sp("unknownidp", "logout")).statusCode());
    }
}
