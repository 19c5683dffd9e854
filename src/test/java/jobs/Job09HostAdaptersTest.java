package jobs;

import static jobs.Job05OidcLoginTest.authorize;
import static jobs.Job05OidcLoginTest.csrfToken;
import static jobs.Job05OidcLoginTest.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.obredor.atlaskerb.BitBucketPublicReposCondition;

import com.atlassian.sal.api.web.context.HttpContext;

import hoststub.Launcher;
import hoststub.sal.StubRememberMeService;
import testsupport.Host;

@DisplayName("Job 9: host adapters")
class Job09HostAdaptersTest {
    /**
     * The provider is created under this id and the sign-in paths in SP are built from it, so the
     * two must stay the same.
     */
    private static final String ID = "hostapps";
    private static final String SP = "/plugins/servlet/no.obredor.saml/sp/" + ID;
    private static final String TOKENS = Host.PLUGIN + "/api-tokens-user";
    private static final String DASHBOARD = Host.PLUGIN + "/dashboard";
    /** The login test page's line for the adapter's isLoggedIn. */
    private static final String LOGGED_IN = "<td>is_logged_in</td><td>true</td>";

    /** One OIDC sign-in on each platform's adapter: the user lands in the host session, with remember-me and web sudo. */
    @ParameterizedTest
    @ValueSource(strings = {"jira", "conf", "fisheye"})
    void signInLandsInTheHostSession(String platform) {
        // Each platform gets a host of its own, stopped in the finally block even when an
        // assertion fails.
        Launcher host = Host.start(platform);
        try {
            Host.licensed(host, true);
            Host.Client admin = new Host.Client(host.baseUrl).login("admin", "admin");
            Job05OidcLoginTest.createProvider(admin, ID);
            // Remember-me is switched on before alice signs in, so that her sign-in response can
            // carry the cookie checked below.
            HttpResponse<String> saved = admin.post(Host.PLUGIN + "/rememberme-cookies", Map.of("krb_token", csrfToken(admin, "/rememberme-cookies"),
                    "save-rememberme-cookies-setup", "Save", "remembermeCookieEnabled", "on"));
            assertEquals(302, saved.statusCode());

            Host.Client alice = new Host.Client(host.baseUrl);
            // Following the provider's redirect back to the SP completes the sign-in, and the 302
            // from there sends alice on to her target.
            HttpResponse<String> back = alice.get(location(authorize(alice, SP + "/login?target=" + TOKENS, Map.of())));
            assertEquals(302, back.statusCode(), back.body());
            assertTrue(alice.get(TOKENS).body().contains("API tokens of alice"), platform);
            assertTrue(alice.get(SP + "/usertest").body().contains(LOGGED_IN), platform);
            boolean rememberMe = back.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith(StubRememberMeService.COOKIE_NAME + "="));
            // jira and conf must set the remember-me cookie; fisheye must not.
            assertEquals(!platform.equals("fisheye"), rememberMe, platform + " remember-me cookie");
            if (platform.equals("conf")) {
                rememberMeSignsInUntilRemoveAll(host, admin, back);
            }

            if (!platform.equals("fisheye")) {
                // fisheye gets no web sudo check, and the servlet name differs between jira and
                // conf.
                webSudoThroughTheProvider(host, platform.equals("jira") ? "jiraWebsudo" : "confluenceWebsudo");
            }
        } finally {
            Host.stop(host);
        }
    }

    /**
     * The adapters that reach host classes through the parent of the plug-in's class loader come up when the plug-in has
     * a loader of its own, as the launcher's start gives it: in a JVM of their own, since the plug-in's metrics register
     * once per JVM.
     */
    @ParameterizedTest
    @ValueSource(strings = {"bitbucket", "bamboo"})
    void adapterComesUpWithThePluginInItsOwnClassLoader(String platform) throws Exception {
        // The host and its JVM go away when the block ends, before the next platform starts its
        // own.
        try (Host.OwnJvm host = new Host.OwnJvm(platform, false)) {
            Host.Client admin = new Host.Client(host.baseUrl).login("admin", "admin");
            HttpResponse<String> dashboard = admin.get(DASHBOARD);
            assertEquals(200, dashboard.statusCode());
            assertTrue(dashboard.body().contains("Security: " + (platform.equals("bamboo") ? "Bamboo" : "Bitbucket")), dashboard.body());
            if (platform.equals("bitbucket")) {
                kerberosCloneUrlFollowsTheScmSettings(admin);
            }
        }
    }

    /** On the code host an OIDC sign-in stores the host's own user state in the session (a licensed host of its own). */
    @Test
    void bitbucketSignInStoresTheHostsUserState() throws Exception {
        try (Host.OwnJvm host = new Host.OwnJvm("bitbucket", true)) {
            Job05OidcLoginTest.createProvider(new Host.Client(host.baseUrl).login("admin", "admin"), ID);
            Host.Client alice = new Host.Client(host.baseUrl);
            HttpResponse<String> back = alice.get(location(authorize(alice, SP + "/login?target=" + TOKENS, Map.of())));
            // The redirect may be absolute, so the base URL is stripped before it is compared with
            // the target.
            assertEquals(TOKENS, location(back).replace(host.baseUrl, ""), back.body());
            assertTrue(alice.get(SP + "/usertest").body().contains(LOGGED_IN));
        }
    }

    /** On the build server a keytab upload (a Struts multipart request there) is stored, and a ticket then signs its user in. */
    @Test
    void bambooKeytabUploadLetsATicketSignIn() throws Exception {
        // Resources close in reverse order, so the host stops before the Kerberos peer.
        try (KerberosPeer kerberos = new KerberosPeer(); Host.OwnJvm host = new Host.OwnJvm("bamboo", true)) {
            Job02KeytabTest.assertSelfTestAnswersSuccess(kerberos, host.baseUrl);
            Host.Client alice = new Host.Client(host.baseUrl);
            // A Negotiate ticket for alice on the login action, where os_destination is the
            // encoded form of /browse/SEC.
            HttpResponse<String> login = alice.get("/userlogin!doDefault.action?os_destination=%2Fbrowse%2FSEC", "Authorization", kerberos.negotiate("alice"));
            assertEquals(302, login.statusCode(), login.body());
            assertTrue(alice.get(TOKENS).body().contains("API tokens of alice"));
        }
    }

    /**
     * Confluence: the remember-me cookie alone (no session) signs its user in, until the host's logout page or the admin's
     * removal of all tokens ends it.
     */
    private static void rememberMeSignsInUntilRemoveAll(Launcher host, Host.Client admin, HttpResponse<String> signIn) {
        // Only the cookie's name=value is sent, each time on a fresh client that holds no session,
        // so the cookie is the only thing that can sign alice in.
        String cookie = rememberMeCookie(signIn);
        assertTrue(new Host.Client(host.baseUrl).get(TOKENS, "Cookie", cookie).body().contains("API tokens of alice"));
        assertEquals(302, new Host.Client(host.baseUrl).get("/login.action?logout=true", "Cookie", cookie).statusCode());
        // A 302 here is the redirect to sign in, meaning the logout ended the cookie's token.
        assertEquals(302, new Host.Client(host.baseUrl).get(TOKENS, "Cookie", cookie).statusCode(), "signed in after logout");
        Host.Client alice = new Host.Client(host.baseUrl);
        // A fresh sign-in gives a new cookie, since the old one ended at logout, and the removal
        // of all tokens is checked on this one.
        cookie = rememberMeCookie(alice.get(location(authorize(alice, SP + "/login?target=" + TOKENS, Map.of()))));
        assertEquals(302, admin.post(Host.PLUGIN + "/rememberme-cookies", Map.of("krb_token", csrfToken(admin, "/rememberme-cookies"),
                "removeAll", "Remove all remember-me tokens")).statusCode());
        assertEquals(302, new Host.Client(host.baseUrl).get(TOKENS, "Cookie", cookie).statusCode(), "signed in by a removed token");
    }

    private static String rememberMeCookie(HttpResponse<String> signIn) {
        // split(";")[0] keeps "name=value" and drops attributes such as Path, and orElseThrow
        // fails the test when no remember-me cookie was set.
        return signIn.headers().allValues("Set-Cookie").stream()
                .filter(c -> c.startsWith(StubRememberMeService.COOKIE_NAME + "=")).findFirst().orElseThrow().split(";")[0];
    }

    /** An admin signed in by OIDC confirms a secure administrator session by signing in at the provider again. */
    private static void webSudoThroughTheProvider(Launcher host, String servlet) {
        Host.Client admin = new Host.Client(host.baseUrl);
        admin.get(location(authorize(admin, SP + "/login?target=/", Map.of("username", "admin", "password", "admin"))));
        // Signing in at the provider alone grants no secure session.
        assertTrue(location(admin.get(DASHBOARD)).contains("webSudo=true"), "no secure session yet");

        String websudo = "/plugins/servlet/no.obredor.saml/" + servlet;
        // Starting web sudo must redirect to the SP login with ForceAuthn=true, so the admin has
        // to sign in at the provider again.
        HttpResponse<String> start = admin.post(websudo, Map.of("webSudoTarget", DASHBOARD));
        assertEquals(302, start.statusCode(), start.body());
        assertTrue(location(start).contains(SP + "/login?ForceAuthn=true"), location(start));
        HttpResponse<String> back = admin.get(location(authorize(admin, location(start), Map.of("username", "admin", "password", "admin"))));
        // After the second sign-in the provider returns to the web sudo servlet, which then sends
        // the admin on to the target given at the start.
        assertEquals(websudo, location(back).replace(host.baseUrl, ""));
        HttpResponse<String> finish = admin.get(websudo);
        assertEquals(DASHBOARD, location(finish).replace(host.baseUrl, ""));
        assertEquals(200, admin.get(DASHBOARD).statusCode());
        // without a sign-in through an identity provider there is nothing to confirm with
        assertEquals(400, new Host.Client(host.baseUrl).login("admin", "admin").get(websudo).statusCode());
    }

    /** Bitbucket's public repository list, where the plug-in's single sign-on resources come in. */
    @Test
    void publicReposConditionHoldsOnThePublicRepositoryList() {
        // The condition holds only on the /repos path itself with visibility=public.
        assertTrue(publicRepos("/repos", "public"));
        assertFalse(publicRepos("/repos", "private"));
        assertFalse(publicRepos("/repos/other", "public"));
    }

    /** Bitbucket's repository page lists the Kerberos clone URL once (the high or the low entry) while it is switched on. */
    private static void kerberosCloneUrlFollowsTheScmSettings(Host.Client admin) {
        String cloneUrl = "href=\"" + admin.baseUrl + "/kerberos-scm/proj/repo.git\">HTTP (Kerberos)";
        // First enabled and default, then enabled alone; in both the link must appear exactly
        // once, which indexOf == lastIndexOf checks.
        for (Map<String, String> enabled : List.of(Map.of("kerberosScmEnabled", "on", "kerberosScmDefault", "on"), Map.of("kerberosScmEnabled", "on"))) {
            scm(admin, enabled);
            String page = admin.get("/projects/PROJ/repos/repo").body();
            assertTrue(page.contains(cloneUrl) && page.indexOf(cloneUrl) == page.lastIndexOf(cloneUrl), page);
        }
        // An empty map sends neither checkbox, which must take the Kerberos clone URL off the
        // page.
        scm(admin, Map.of());
        assertFalse(admin.get("/projects/PROJ/repos/repo").body().contains(cloneUrl));
    }

    private static void scm(Host.Client admin, Map<String, String> flags) {
        // Copied because Map.of is immutable and more fields are put into the form.
        Map<String, String> form = new java.util.HashMap<>(flags);
        form.put("krb_token", csrfToken(admin, "/bitbucketscm"));
        form.put("kerberosScm", "1");
        assertEquals(302, admin.post(Host.PLUGIN + "/bitbucketscm", form).statusCode());
    }

    private static boolean publicRepos(String path, String visibility) {
        // The proxy answers only the three methods below and every other method returns null, so a
        // call to one with a primitive result would throw.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(Job09HostAdaptersTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        // The URI carries the context path, e.g. "/ctx/repos" for "/repos".
                        case "getRequestURI": return "/ctx" + path;
                        case "getContextPath": return "/ctx";
                        case "getParameter": return "visibility".equals(args[0]) ? visibility : null;
                        default: return null;
                    }
                });
        HttpContext http = new HttpContext() {
            public HttpServletRequest getRequest() { return request; }
            public javax.servlet.http.HttpServletResponse getResponse() { return null; }
        };
        return new BitBucketPublicReposCondition(http).shouldDisplay(Map.of());
    }
}
