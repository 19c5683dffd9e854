/*
 * Drives an OpenID Connect sign-in from start to finish against the host's provider endpoints
 * under /stubs/oidc. The class setup creates provider oidcjob5 through the plug-in's setup page,
 * and the class teardown removes it through the providers page. Each sign-in walks a browser
 * client from the service provider's login path to the authorize endpoint (authorize), posts
 * alice's credentials with optional form overrides, and then follows the callback redirect
 * (signIn). Tests that change the stored provider configuration put the earlier configuration back
 * in a finally block. The licence is switched off after every test, so each test that needs it
 * switches it on itself.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;

import testsupport.Host;

@DisplayName("Job 5: OpenID Connect login and logout")
class Job05OidcLoginTest {
    private static final String ID = "oidcjob5";
    /**
     * Service-provider base path for this provider; the login and logout paths are formed by
     * appending /login and /logout.
     */
    private static final String SP = "/plugins/servlet/no.obredor.saml/sp/" + ID;
    /**
     * Page the login is asked to return to; its body names the signed-in user, which is how the
     * tests see who is signed in.
     */
    private static final String TARGET = Host.PLUGIN + "/api-tokens-user";

    @BeforeAll
    static void adminConfiguresProvider() {
        // Runs once before all tests, so every test sees the provider with client secret s3cret
        // and the discovery URL set by createProvider.
        createProvider(Host.client().login("admin", "admin"), ID);
    }

    @AfterAll
    static void adminRemovesProvider() {
        Host.Client admin = Host.client().login("admin", "admin");
        // Removal is a form post carrying the providers page's CSRF token; its response is not
        // checked.
        admin.post(Host.PLUGIN + "/providers", Map.of("krb_token", csrfToken(admin, "/providers"), "removeIdp", ID));
    }

    @AfterEach
    void unlicense() {
        // Tests that need a licence switch it on themselves, so resetting here keeps
        // withoutLicenceTheUserIsNotSignedIn independent of test order.
        Host.licensed(false);
    }

    @Test
    void aliceSignsInThroughTheProviderAndSignsOutAgain() {
        Host.licensed(true);
        Host.Client browser = Host.client();
        assertSignedOut(browser);

        // An empty override map posts the authorize form as the login started it, so nonce and
        // state match and the callback redirects to TARGET.
        HttpResponse<String> back = signIn(browser, Map.of());
        assertEquals(302, back.statusCode(), back.body());
        assertTrue(location(back).endsWith(TARGET), location(back));
        HttpResponse<String> page = browser.get(TARGET);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("API tokens of alice"), page.body());

        // single logout: the provider's end-session endpoint, with the configured return URL
        IdpConfManager manager = Host.bean(IdpConfManager.class);
        // Single logout and its return URL are set on the stored configuration through the manager
        // bean, before the logout request that is expected to redirect to the provider's
        // end-session endpoint with post_logout_redirect_uri.
        manager.updateIdpConfiguration(IdpConfigurationBuilder.of(manager.getOidcIdpById(ID))
                .setSingleLogoutEnabled(true).setSingleLogoutReturnURL(Host.get().baseUrl + "/login.jsp").build());
        HttpResponse<String> logout = browser.get(SP + "/logout");
        assertEquals(302, logout.statusCode());
        assertTrue(location(logout).startsWith(Host.get().baseUrl + "/stubs/oidc/logout?post_logout_redirect_uri="), location(logout));
        // The redirect alone is not enough; the host-side session must also be gone.
        assertSignedOut(browser);
    }

    @Test
    void anInvalidEndSessionUriFallsBackToTheHostsLogoutPage() throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress when the
        // discovery URL is built.
        HttpServer discovery = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        discovery.createContext("/", exchange -> { // a provider whose discovery names an invalid end-session URI
            // A response length of 0 selects chunked encoding, so the body can be written without
            // giving its size first.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("{\"end_session_endpoint\":\"not a URI\"}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        discovery.start();
        IdpConfManager manager = Host.bean(IdpConfManager.class);
        // Kept so the finally block can restore the provider exactly as it was, whatever the
        // assertion outcome.
        OidcIdpConfiguration before = manager.getOidcIdpById(ID);
        try {
            manager.updateIdpConfiguration(IdpConfigurationBuilder.of(before).setSingleLogoutReturnURL(Host.get().baseUrl + "/login.jsp")
                    .setOidcDiscoveryUrl("http://localhost:" + discovery.getAddress().getPort() + "/").build());
            // With an end_session_endpoint that is not a URI, logout redirects to the host's own
            // logout page instead of the provider's.
            assertEquals(Host.get().baseUrl + "/secure/Logout!default.jspa", location(Host.client().get(SP + "/logout")));
        } finally {
            manager.updateIdpConfiguration(before);
            // stop(0) closes the server without waiting for open exchanges.
            discovery.stop(0);
        }
    }

    @Test
    void callbacksThatDoNotMatchTheStartedLoginAreRefused() {
        Host.licensed(true);
        // ID token check: a nonce other than the login's own
        Host.Client browser = Host.client();
        // Overriding nonce in the posted authorize form makes the ID token carry a nonce other
        // than the one the login started with, so the callback answers 400.
        HttpResponse<String> back = signIn(browser, Map.of("nonce", "other"));
        assertEquals(400, back.statusCode(), back.body());
        assertTrue(back.body().contains("Failed OIDC resume login"), back.body());
        assertSignedOut(browser);
        // a replayed callback, and an error answer without state and code
        HttpResponse<String> callback = authorize(browser, SP + "/login?target=" + TARGET, Map.of());
        // The first use of the callback URL completes the login with a 302.
        assertEquals(302, browser.get(location(callback)).statusCode());
        // A fresh client replays the same callback URL, with the same state and code, and is
        // refused with "Unable to resume login".
        HttpResponse<String> replay = Host.client().get(location(callback));
        assertEquals(400, replay.statusCode());
        assertTrue(replay.body().contains("Unable to resume login"), replay.body());
        // An error callback carries only error and error_description; the answer joins them as
        // "access_denied; User cancelled", with the + decoded to a space.
        HttpResponse<String> denied = Host.client().get(Host.PLUGIN + "/callback?error=access_denied&error_description=User+cancelled");
        assertEquals(400, denied.statusCode());
        assertTrue(denied.body().contains("access_denied; User cancelled"), denied.body());
    }

    @Test
    void theClientSecretIsCheckedUnderBothClientAuthenticationMethods() {
        Host.licensed(true);
        IdpConfManager manager = Host.bean(IdpConfManager.class);
        OidcIdpConfiguration original = manager.getOidcIdpById(ID);
        try {
            // Four rounds, each method with a wrong secret and with s3cret, the secret
            // createProvider registered; the method is appended to the discovery URL as
            // token_endpoint_auth_method.
            for (String method : List.of("client_secret_basic", "client_secret_post")) {
                for (String secret : List.of("wrong", "s3cret")) {
                    manager.updateIdpConfiguration(IdpConfigurationBuilder.of(original).setOidcClientSecret(secret)
                            .setOidcDiscoveryUrl(original.getDiscoveryUrl() + "?token_endpoint_auth_method=" + method).build());
                    // A fresh client per round, so no session from an earlier round carries over.
                    HttpResponse<String> back = signIn(Host.client(), Map.of());
                    // Example: client_secret_post with "wrong" expects 400 and the client_secret
                    // hint in the body; with "s3cret" it expects 302 and no hint.
                    assertEquals(secret.equals("wrong") ? 400 : 302, back.statusCode(), method + ": " + back.body());
                    assertEquals(secret.equals("wrong"), back.body().contains("check that your client_secret is correct"), back.body());
                }
            }
        } finally {
            manager.updateIdpConfiguration(original);
        }
    }

    @Test
    void withoutLicenceTheUserIsNotSignedIn() {
        Host.Client browser = Host.client();
        HttpResponse<String> back = signIn(browser, Map.of());
        // Without a licence the callback answers 401 even though the provider accepted alice's
        // password.
        assertEquals(401, back.statusCode());
        assertTrue(back.body().contains("license is not valid"), back.body());
        assertSignedOut(browser);
    }

    private static void assertSignedOut(Host.Client browser) {
        // Any answer other than 200 counts as signed out, whether an error status or a redirect.
        HttpResponse<String> ping = browser.get("/rest/ksso/1.0/ping");
        assertTrue(ping.statusCode() != 200, ping.body());
    }

    /** The admin sets the provider up on the plug-in's own setup page, with the stand-in's discovery URL. */
    static void createProvider(Host.Client admin, String id) {
        // The client_secret s3cret is the value the secret test treats as correct; the scopes go
        // as a JSON array.
        JSONObject idp = new JSONObject().put("idp_id", id).put("kind", "GENERIC").put("display_name", "Stand-in OIDC")
                .put("client_id", "ksso-client").put("client_secret", "s3cret")
                .put("discovery_url", admin.baseUrl + "/stubs/oidc/.well-known/openid-configuration")
                .put("scope", new JSONArray().put("openid").put("email").put("profile"));
        // The wizard takes the whole action as a JSON string in the data field, next to the setup
        // page's CSRF token.
        HttpResponse<String> created = admin.post(Host.PLUGIN + "/idp-setup", Map.of("krb_token", csrfToken(admin, "/idp-setup"),
                "data", new JSONObject().put("action", "OIDC_CREATE").put("idp", idp).toString()));
        assertEquals(200, created.statusCode(), created.body());
    }

    private static HttpResponse<String> signIn(Host.Client browser, Map<String, String> overrides) {
        // Two hops: authorize returns the provider's redirect to the callback, and following its
        // Location runs the plug-in's callback, whose own answer is returned without being
        // followed.
        return browser.get(location(authorize(browser, SP + "/login?target=" + TARGET, overrides)));
    }

    /** Follows a login start to the provider, posts alice's password (with overrides) and returns the redirect to the callback. */
    static HttpResponse<String> authorize(Host.Client browser, String loginPath, Map<String, String> overrides) {
        // The 302 check shows the client does not follow redirects, so each hop is taken by hand.
        HttpResponse<String> start = browser.get(loginPath);
        assertEquals(302, start.statusCode(), start.body());
        URI authorize = URI.create(location(start));
        assertEquals("/stubs/oidc/authorize", authorize.getPath());
        // The form starts as a decoded copy of the authorize query, so the post carries back state
        // and the other parameters the plug-in sent unless overridden.
        Map<String, String> form = new HashMap<>(query(authorize));
        assertEquals("code", form.get("response_type"));
        assertEquals(Host.PLUGIN + "/callback", URI.create(form.get("redirect_uri")).getPath());
        form.putAll(Map.of("username", "alice", "password", "alice"));
        // Overrides are applied last, so they can replace any query parameter or the credentials.
        form.putAll(overrides);
        // The regex strips the query string, leaving the authorize endpoint for the form post.
        HttpResponse<String> callback = browser.post(authorize.toString().replaceFirst("\\?.*", ""), form);
        assertEquals(302, callback.statusCode(), callback.body());
        // The callback's Location carries state URL-encoded, so = is compared as %3D; for example,
        // a state ending in "==" must appear as "%3D%3D".
        assertTrue(location(callback).contains("state=" + form.get("state").replace("=", "%3D")), location(callback));
        return callback;
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> map = new HashMap<>();
        // The raw query is split before decoding, so encoded & or = inside a value do not split
        // pairs; the limit of 2 keeps any further = in the value.
        for (String pair : uri.getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return map;
    }

    static String location(HttpResponse<String> response) {
        // A missing Location header gives the empty string, so callers' startsWith and endsWith
        // checks fail with a message instead of throwing.
        return response.headers().firstValue("Location").orElse("");
    }

    static String csrfToken(Host.Client admin, String page) {
        // The page is relative to Host.PLUGIN; for example, "/providers" reads the token of
        // Host.PLUGIN + "/providers".
        return SamlIdps.token(admin, Host.PLUGIN + page);
    }
}
