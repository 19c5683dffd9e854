/*
 * Drives the host's Kerberos filter end to end over HTTP. A KDC peer built once for the class
 * issues Negotiate tokens, and each test sends them to a login page that the filter maps, then
 * reads the signed-in user back from the plugin's API tokens page. The keytab for HTTP/localhost
 * is uploaded before any test runs. The host is licensed before each test and unlicensed after it,
 * and the after-each hook also resets the traditional-login settings and failure collection.
 * Statistics counters are read before and after an action, so the assertions compare increments
 * rather than absolute values.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.diagnostics.FailureListener;

import testsupport.Host;

@DisplayName("Job 1: Kerberos/SPNEGO login")
class Job01KerberosLoginTest {
    /** The host's login form with a query string: a page the Kerberos filter maps (the bare form is manual login). */
    private static final String LOGIN_PAGE = "/login.jsp?os_destination=%2Fbrowse%2FSEC-1";
    /**
     * Shared by every test of the class; it is opened in keytabUploaded and closed in stopKdc.
     */
    private static KerberosPeer kerberos;

    @BeforeAll
    static void keytabUploaded() throws Exception {
        kerberos = new KerberosPeer();
        // "replace" discards any keys already stored, and a 302 means the host accepted the file
        // and redirected onward; the keytab holds the service principal HTTP/localhost that the
        // host must accept tickets for.
        HttpResponse<String> upload = KerberosPeer.uploadKeytab(kerberos.keytab("HTTP/localhost"), "replace");
        assertEquals(302, upload.statusCode(), upload.body());
    }

    @AfterAll
    static void stopKdc() throws Exception {
        kerberos.close();
    }

    @BeforeEach
    void licensed() {
        // Each test starts licensed; a test that needs the unlicensed path switches the licence
        // off itself.
        Host.licensed(true);
    }

    @AfterEach
    void unlicensedAndDefaults() {
        Host.licensed(false);
        KerbConfManager conf = Host.bean(KerbConfManager.class);
        // Puts back the defaults that the pre-filter test and the failure-collection tests change,
        // so their settings don't carry into the next test.
        conf.setTraditionalLoginDisabled(false, false, false);
        conf.setAllowTraditionalLoginGroups(Set.of());
        conf.setClientFailureCollectionEnabled(false);
    }

    /**
     * Returns the user name shown on the API tokens page, or null when the page isn't 200 or lacks
     * the marker; that null is how the tests detect an anonymous session. (?s) lets .* cross
     * newlines, so the whole body is replaced by the capture, which is the run of characters after
     * the marker up to the first '<' or whitespace. For a body holding "API tokens of alice</h1>"
     * the result is "alice".
     */
    private static String currentUser(Host.Client browser) {
        HttpResponse<String> page = browser.get(Host.PLUGIN + "/api-tokens-user");
        return page.statusCode() == 200 && page.body().contains("API tokens of ")
                ? page.body().replaceAll("(?s).*API tokens of ([^<\\s]*).*", "$1") : null;
    }

    @Test
    void browserNegotiateTokenSignsItsUserIntoTheHost() throws Exception {
        Host.Client browser = Host.client();
        // A first request without an Authorization header must get the SPNEGO challenge: a 401
        // with a bare Negotiate header.
        HttpResponse<String> challenge = browser.get(LOGIN_PAGE);
        assertEquals(401, challenge.statusCode());
        assertEquals("Negotiate", challenge.headers().firstValue("WWW-Authenticate").orElse(""));

        // Reusing the same client means that currentUser later sees the session this login
        // creates.
        HttpResponse<String> login = browser.get(LOGIN_PAGE, "Authorization", kerberos.negotiate("alice"));
        assertEquals(302, login.statusCode(), login.body());
        // The redirect goes to the os_destination from LOGIN_PAGE, where %2Fbrowse%2FSEC-1 decodes
        // to /browse/SEC-1.
        assertTrue(login.headers().firstValue("Location").orElse("").endsWith("/browse/SEC-1"));
        assertEquals("alice", currentUser(browser));
    }

    @Test
    void withoutLicenceTheTokenIsIgnored() throws Exception {
        Host.licensed(false);
        Host.Client browser = Host.client();
        HttpResponse<String> page = browser.get(LOGIN_PAGE, "Authorization", kerberos.negotiate("alice"));
        // Unlicensed, the filter neither challenges nor signs in, so the login page is served with
        // 200.
        assertEquals(200, page.statusCode());
        assertEquals(null, currentUser(browser));
    }

    @Test
    void ntlmAndBrokenTokensFallBackToTheLoginFormAndBasicIsLeftToTheHost() {
        // Failure collection is switched on so that FailureListener holds the NTLM reason checked
        // at the end.
        Host.bean(KerbConfManager.class).setClientFailureCollectionEnabled(true);
        long ntlmBefore = Host.bean(KerbConfManager.class).getStats().getWrongTokenNtlm();
        // A Basic header gets no challenge: the page stays 200 with no WWW-Authenticate, which
        // leaves Basic to the host.
        HttpResponse<String> basic = Host.client().get(LOGIN_PAGE, "Authorization", "Basic YWxpY2U6YWxpY2U=");
        assertEquals(200, basic.statusCode());
        assertTrue(basic.headers().firstValue("WWW-Authenticate").isEmpty());
        // Both Negotiate values must yield a 401 whose body carries the password form, with nobody
        // signed in.
        for (String authorization : new String[] {"Negotiate TlRMTVNTUAABAAAAB4IIogAAAAAAAAAAAAAAAAAAAAAKAGFKAAAADw==", "Negotiate AAAA"}) {
            // A fresh client for each value keeps any session from one attempt away from the
            // other.
            Host.Client browser = Host.client();
            HttpResponse<String> page = browser.get(LOGIN_PAGE, "Authorization", authorization);
            assertEquals(401, page.statusCode(), authorization);
            assertTrue(page.body().contains("os_password"), authorization);
            assertEquals(null, currentUser(browser), authorization);
        }
        // Exactly one of the two values counts as an NTLM token, so the counter rises by one from
        // its value before the loop.
        assertEquals(ntlmBefore + 1, Host.bean(KerbConfManager.class).getStats().getWrongTokenNtlm());
        assertTrue(Host.bean(FailureListener.class).failures().stream()
                .anyMatch(f -> f.getReason().contains("NTLM token instead of Kerberos")));
    }

    @Test
    void ticketForAnotherServiceIsRefused() throws Exception {
        long failedBefore = Host.bean(KerbConfManager.class).getStats().getAuthFailed();
        Host.Client browser = Host.client();
        // The ticket names the service host otherhost, which the uploaded HTTP/localhost keytab
        // doesn't cover.
        HttpResponse<String> page = browser.get(LOGIN_PAGE, "Authorization", kerberos.negotiate("alice", "otherhost"));
        assertTrue(page.body().contains("os_password"));
        assertEquals(null, currentUser(browser));
        // The refusal is counted as exactly one failed authentication.
        assertEquals(failedBefore + 1, Host.bean(KerbConfManager.class).getStats().getAuthFailed());
    }

    @Test
    void validTicketOfAnUnknownUserIsNotSignedIn() throws Exception {
        Host.bean(KerbConfManager.class).setClientFailureCollectionEnabled(true);
        Host.Client browser = Host.client();
        HttpResponse<String> page = browser.get(LOGIN_PAGE, "Authorization", kerberos.negotiate("nobody"));
        assertTrue(page.body().contains("os_password"));
        assertEquals(null, currentUser(browser));
        assertTrue(Host.bean(FailureListener.class).failures().stream()
                .anyMatch(f -> f.getReason().contains("User account not found") && "nobody@EXAMPLE.COM".equals(f.getUser())));
    }

    @Test
    void preFilterRefusesBasicAndPasswordLoginWhenDisabled() {
        KerbConfManager conf = Host.bean(KerbConfManager.class);
        // With the flags set to true, true, false, a Basic request to the REST ping is refused
        // with 403 before any login.
        conf.setTraditionalLoginDisabled(true, true, false);
        assertEquals(403, Host.client().get("/rest/ksso/1.0/ping", "Authorization", "Basic YWxpY2U6YWxpY2U=").statusCode());

        HttpResponse<String> alice = Host.client().post("/login.jsp", Map.of("os_username", "alice", "os_password", "alice"));
        // A form login is refused in the JSON body rather than by HTTP status.
        assertTrue(alice.body().contains("\"loginSucceeded\":false"), alice.body());

        // After the administrators group is exempted, alice's post still shows the disabled-login
        // message, so she gets no exemption from it.
        conf.setAllowTraditionalLoginGroups(Set.of("administrators"));
        Host.client().login("admin", "admin");
        HttpResponse<String> refused = Host.client().post("/login.jsp", Map.of("os_username", "alice", "os_password", "alice"));
        assertEquals(200, refused.statusCode());
        // Matches on the first 20 characters of the configured message; substring throws if the
        // message is shorter than that.
        assertTrue(refused.body().contains(conf.getTraditionalLoginDisabledMessage().substring(0, 20)), refused.body());
    }

    @Test
    void userMappingPageTestsAMappingWithoutSavingIt() {
        Host.Client admin = Host.client().login("admin", "admin");
        // Test applies the regex to the trimmed principal: (.*)@EXAMPLE\.COM captures "alice", and
        // \U upper-cases the replacement, giving ALICE.
        HttpResponse<String> tested = submit(admin, "usermapping", Map.of("radiobuttons", "regex", "regexLookup", "(.*)@EXAMPLE\\.COM",
                "regexReplacement", "\\U$1", "kerberosPrincipal", " alice@EXAMPLE.COM ", "testUserNameAttributeLookup", "Test"));
        assertTrue(tested.body().contains("Transformed user name: ALICE"), tested.body());
        assertTrue(tested.body().contains("The tested settings are not saved."));
        // Testing doesn't persist anything, so regex lookup stays disabled.
        assertFalse(Host.bean(KerbConfManager.class).isRegexLookupEnabled());

        // Both groups are joined and then lower-cased by \L: ALICE plus EXAMPLE gives
        // aliceexample.
        HttpResponse<String> joined = submit(admin, "usermapping", Map.of("radiobuttons", "regex", "regexLookup", "(.*)@(EXAMPLE)\\.COM",
                "regexReplacement", "\\L$1$2", "kerberosPrincipal", "ALICE@EXAMPLE.COM", "testUserNameAttributeLookup", "Test"));
        assertTrue(joined.body().contains("Transformed user name: aliceexample"), joined.body());

        // "(.*" has no closing parenthesis, so the pattern fails to compile and the page shows the
        // parser's message instead of a result.
        HttpResponse<String> broken = submit(admin, "usermapping", Map.of("radiobuttons", "regex", "regexLookup", "(.*",
                "regexReplacement", "$1", "kerberosPrincipal", "alice@EXAMPLE.COM", "testUserNameAttributeLookup", "Test"));
        assertTrue(broken.body().contains("Error: Unclosed group"), broken.body());
    }

    @Test
    void userNameAttributeLookupTurnedOnStaysOnWhenThePageIsSavedTwice() {
        Host.Client admin = Host.client().login("admin", "admin");
        KerbConfManager conf = Host.bean(KerbConfManager.class);
        // Starting from off makes the first press a real change.
        conf.setUserNameAttributeLookupEnabled(false);
        String page = Host.PLUGIN + "/usermapping";
        // One press of the lookup toggle, then two saves; after each post the flag must still be
        // on, so a later save mustn't turn it back off.
        for (String button : new String[] {"userNameAttributeLookup", "save", "save"}) {
            // The page is re-read each round, so the posted form carries the field values as they
            // stand after the previous post.
            Map<String, String> form = OpsPages.form(admin.get(page).body(), "usermapping");
            form.put(button, "pressed");
            assertEquals(200, admin.post(page, form).statusCode());
            assertTrue(conf.isUserNameAttributeLookupEnabled(), button);
        }
        // Turns the flag off again so later tests start from the default.
        conf.setUserNameAttributeLookupEnabled(false);
    }

    /**
     * Copies fields into a HashMap because Map.of gives an immutable map, then adds the CSRF token
     * read from a fresh GET by the same admin client.
     */
    private static HttpResponse<String> submit(Host.Client admin, String page, Map<String, String> fields) {
        Map<String, String> form = new java.util.HashMap<>(fields);
        form.put("krb_token", KerberosPeer.csrfToken(admin.get(Host.PLUGIN + "/" + page).body()));
        return admin.post(Host.PLUGIN + "/" + page, form);
    }
}
