/*
 * Creates two OIDC providers with Job05OidcLoginTest.createProvider and gives them overlapping
 * known domains: example.com only on loginpage, and shared.org on both. The providers are removed
 * after the class. Tests read the host's login, mobile, portal and gadget pages to see whether the
 * hook is drawn, post user names to the discovery servlet to see where they lead, and read the
 * portal logout cookie. Every test ends with the licence off and the login screen switched on
 * again, so a test that disables it leaves the next one unaffected.
 */
package jobs;

import static jobs.Job05OidcLoginTest.authorize;
import static jobs.Job05OidcLoginTest.csrfToken;
import static jobs.Job05OidcLoginTest.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.saml.IdpConfManager;

import testsupport.Host;

/**
 * The host's login pages: its login page draws the plug-in's "atl.page.login.hook" web panel (condition, context
 * provider, view) with the user-name form, and its portal and gadget pages pass through the plug-in's filters.
 */
@DisplayName("Job 8: login page and redirects")
class Job08LoginPageTest {
    private static final String ID = "loginpage";
    private static final String ID2 = "loginpage2";
    /**
     * Marker of the drawn hook; whether a page body contains it is the test for whether single
     * sign-on is offered.
     */
    private static final String HOOK = "id=\"ksso-saml-login\"";
    private static final String DISCOVER = "/plugins/servlet/no.obredor.saml/discover-idp";
    private static final String SP = "/plugins/servlet/no.obredor.saml/sp/";
    /** The customer portal's login page; "nokerberos", as after the Kerberos filter's first answer, leaves Kerberos out. */
    private static final String PORTAL = "/servicedesk/customer/user/login?nokerberos";

    @BeforeAll
    static void createProviders() {
        Host.Client admin = Host.client().login("admin", "admin");
        Job05OidcLoginTest.createProvider(admin, ID);
        Job05OidcLoginTest.createProvider(admin, ID2);
        // Domains are set through the manager bean with the KNOWN_DOMAIN redirect policy, right
        // after the providers are created.
        knownDomains(ID, "example.com", "shared.org");
        knownDomains(ID2, "shared.org");
    }

    @AfterAll
    static void removeProviders() {
        Host.Client admin = Host.client().login("admin", "admin");
        for (String id : List.of(ID, ID2)) {
            admin.post(Host.PLUGIN + "/providers", Map.of("krb_token", csrfToken(admin, "/providers"), "removeIdp", id));
        }
    }

    @AfterEach
    void reset() {
        Host.licensed(false);
        // Re-enables the login screen after every test, whether or not it was disabled;
        // loginScreen asserts the 302, so a failed switch fails in teardown.
        loginScreen("enable");
    }

    @Test
    void loginPagesOfferSingleSignOnWhileItIsOn() {
        Host.Client browser = Host.client();
        // reset left the licence off, so the hook must be absent until it is switched on.
        assertFalse(browser.get("/login.jsp").body().contains(HOOK), "no licence, no hook");
        Host.licensed(true);
        String login = browser.get("/login.jsp").body();
        assertTrue(login.contains(HOOK) && login.contains("action=\"" + DISCOVER + "\"") && login.contains("name=\"username\"")
                && login.contains("data-redirect-delay=\""), login);
        // nosso in the query leaves the hook out for that request.
        assertFalse(browser.get("/login.jsp?nosso").body().contains(HOOK));
        // the mobile page's model has no texts: the form shows the defaults
        String mobile = browser.get("/plugins/servlet/mobile/login").body();
        assertTrue(mobile.contains("<label>Username <input name=\"username\" placeholder=\"user.name@example.com\"></label> <button type=\"submit\">Next</button>"), mobile);

        String portal = browser.get(PORTAL).body();
        // The hook sits right after the portal's heading, and the page must still end with its
        // closing tags.
        assertTrue(portal.contains("</h1><div " + HOOK) && portal.endsWith("</script></body></html>"), portal);
        KerbConfManager texts = Host.bean(KerbConfManager.class);
        try {
            // The text has characters that take several bytes in UTF-8; the page must still arrive
            // complete with the text intact, and null afterwards clears the custom text.
            texts.setNextButtonText("Gå videre →");
            String nonAscii = browser.get(PORTAL).body();
            assertTrue(nonAscii.contains("Gå videre →") && nonAscii.endsWith("</script></body></html>"), "a non-ASCII text arrives whole: " + nonAscii);
        } finally {
            texts.setNextButtonText(null);
        }
        HttpResponse<String> signedIn = Host.client().login("alice", "alice").get(PORTAL);
        assertEquals(302, signedIn.statusCode(), "a redirect passes the portal's login filter");
        // Only the login gadget's spec URL gets the hook script; another spec URL is left without
        // it.
        String gadget = browser.get("/plugins/servlet/gadgets/ifr?url=" + "/rest/gadgets/login.xml").body();
        assertTrue(gadget.contains("entrypoint-saml-login/saml-login.js") && gadget.contains(HOOK), gadget);
        assertFalse(browser.get("/plugins/servlet/gadgets/ifr?url=/other.xml").body().contains(HOOK));

        // the admin's login-screen switch turns it off everywhere
        loginScreen("disable");
        assertFalse(browser.get("/login.jsp").body().contains(HOOK));
        assertFalse(browser.get(PORTAL).body().contains(HOOK));
    }

    /** The user name given in the login hook picks the identity providers by their known domains. */
    @Test
    void userNameLeadsToItsIdentityProviders() {
        Host.Client browser = Host.client();
        // example.com is known only to ID, so discovery redirects straight to its login, with the
        // user name URL-encoded (@ as %40).
        HttpResponse<String> one = browser.post(DISCOVER, Map.of("username", "carol@example.com"));
        assertEquals(browser.baseUrl + SP + ID + "/login?username=carol%40example.com", location(one));
        assertTrue(location(browser.get(location(one))).contains("/stubs/oidc/authorize"));
        // shared.org is known to both providers, so discovery answers with a page linking both
        // logins instead of a redirect.
        String both = browser.post(DISCOVER, Map.of("username", "dave@shared.org")).body();
        assertTrue(both.contains(SP + ID + "/login") && both.contains(SP + ID2 + "/login"), both);
        // A name without a domain matches no provider and leads to the host's password form,
        // without the hook.
        String password = browser.get(location(browser.post(DISCOVER, Map.of("username", "bob")))).body();
        assertTrue(password.contains("os_password") && !password.contains(HOOK), password);
    }

    /** The customer portal's logout remembers whether the session's identity provider wants single logout. */
    @Test
    void portalLogoutRemembersTheIdentityProvidersSingleLogout() {
        Host.licensed(true);
        IdpConfManager manager = Host.bean(IdpConfManager.class);
        // Single logout is switched on for ID only, before the portal logout is read.
        manager.updateIdpConfiguration(IdpConfigurationBuilder.of(manager.getOidcIdpById(ID)).setSingleLogoutEnabled(true).build());
        Host.Client portal = Host.client();
        // Before any sign-in, the cookie value is "true".
        assertEquals("true", portalLogoutCookie(portal));
        portal.get(location(authorize(portal, "/plugins/servlet/no.obredor.saml/sp/" + ID + "/login", Map.of())));
        // After signing in through ID, the cookie holds the Base64 of the provider id followed by
        // "#null"; here that is "loginpage#null" encoded.
        assertEquals(Base64.getEncoder().encodeToString((ID + "#null").getBytes(StandardCharsets.UTF_8)), portalLogoutCookie(portal));
    }

    private static String portalLogoutCookie(Host.Client client) {
        HttpResponse<String> logout = client.get("/servicedesk/customer/user/logout");
        // Takes the first krb_custport_logout Set-Cookie, cuts off the name and the attributes
        // after ";", and strips quotes; gives the empty string if none was set.
        return logout.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("krb_custport_logout="))
                .map(c -> c.substring("krb_custport_logout=".length()).split(";")[0].replace("\"", "")).findFirst().orElse("");
    }

    private static void loginScreen(String action) {
        Host.Client admin = Host.client().login("admin", "admin");
        // The action ("enable" or "disable") is itself the field name of the pressed button.
        HttpResponse<String> switched = admin.post(Host.PLUGIN + "/login-screen", Map.of("krb_token", csrfToken(admin, "/login-screen"), action, "1"));
        assertEquals(302, switched.statusCode());
    }

    private static void knownDomains(String id, String... domains) {
        IdpConfManager manager = Host.bean(IdpConfManager.class);
        // LinkedHashSet keeps the domains in the order given.
        manager.updateIdpConfiguration(IdpConfigurationBuilder.of(manager.getOidcIdpById(id))
                .setRedirectPolicy(IdpConfiguration.RedirectPolicy.KNOWN_DOMAIN).setKnownDomains(new LinkedHashSet<>(List.of(domains))).build());
    }
}
