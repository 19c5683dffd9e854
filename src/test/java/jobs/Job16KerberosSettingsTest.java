/*
 * Drives the plug-in's admin settings pages over HTTP on the shared host and checks what ends up
 * in KerbConfManager. The pages covered are username-from-header, preemptive, dark and disable,
 * along with their admin and CSRF guards. Before each test the current settings are copied and an
 * admin client signs in. After each test the licence, settings, caches and SCIM system property
 * are put back, so one test's changes don't reach the next. Each page post goes through submit,
 * which reads the form's CSRF token from a fresh GET of the same page.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.DarkFeatureAction;
import org.obredor.atlaskerb.KerbConfManager;

import testsupport.Host;

@DisplayName("Job 16: Kerberos settings pages")
class Job16KerberosSettingsTest {
    /**
     * Settings as they were before the current test; the after-each step restores from this copy.
     */
    private final Properties settingsBefore = new Properties();
    private final KerbConfManager conf = Host.bean(KerbConfManager.class);
    private Host.Client admin;

    @BeforeEach
    void adminSignedIn() {
        // Copied before the admin signs in or posts anything, so it holds the settings from before
        // the test.
        settingsBefore.putAll(conf.getSettings());
        admin = Host.client().login("admin", "admin");
    }

    @AfterEach
    void settingsAndLicenceBack() {
        Host.licensed(false);
        // Caches are flushed after the restore, so nothing cached from the test's settings
        // outlives it.
        conf.restoreSettings(settingsBefore);
        conf.flushCaches();
        // Clears the SCIM flag property that the dark page's posts may leave set.
        System.clearProperty(DarkFeatureAction.KSSO_SCIM_ENABLED);
    }

    /** Posts a settings page's form as the admin's browser does: with the CSRF token the page rendered. */
    private HttpResponse<String> submit(String page, Map<String, String> fields) {
        Map<String, String> form = new HashMap<>(fields);
        // The token is scraped from the page just rendered; a post to a settings page without one
        // gets 400 (see the CSRF test).
        form.put("krb_token", KerberosPeer.csrfToken(admin.get(Host.PLUGIN + "/" + page).body()));
        return admin.post(Host.PLUGIN + "/" + page, form);
    }

    @Test
    void usernameFromHeaderFormTurnsOnHeaderSignIn() {
        Host.licensed(true);
        Host.Client browser = Host.client();
        // Before the header setting is on, a login request carrying only X-Remote-User does not
        // sign bob in, so the token page redirects.
        browser.get("/login.jsp?os_destination=%2F", "X-Remote-User", "bob");
        assertEquals(302, browser.get(Host.PLUGIN + "/api-tokens-user").statusCode());

        // The unblocked list holds the loopback address the test clients connect from, so their
        // header is accepted.
        HttpResponse<String> saved = submit("usernameFromHeader", Map.of("enableUsernameFromHeader", "on",
                "headerUsernameAttribute", "X-Remote-User", "headerUsernameIpUnblockedlist", "127.0.0.1", "save", "Save"));
        assertEquals(200, saved.statusCode());
        assertTrue(saved.body().contains("name=\"enableUsernameFromHeader\" checked"), saved.body());
        assertTrue(admin.get(Host.PLUGIN + "/usernameFromHeader").body().contains("X-Remote-User"));

        // The same browser repeats the header login; now the header is read and bob's token page
        // renders.
        browser.get("/login.jsp?os_destination=%2F", "X-Remote-User", "bob");
        HttpResponse<String> page = browser.get(Host.PLUGIN + "/api-tokens-user");
        assertTrue(page.body().contains("API tokens of bob"), page.body());
    }

    @Test
    void invalidAddressListIsShownAndNotStored() {
        // Stores a valid list first, so there is a known value to compare against after the bad
        // post.
        submit("usernameFromHeader", Map.of("enableUsernameFromHeader", "on", "headerUsernameAttribute", "X-Remote-User",
                "headerUsernameIpUnblockedlist", "127.0.0.1", "save", "Save"));
        HttpResponse<String> refused = submit("usernameFromHeader", Map.of("enableUsernameFromHeader", "on",
                "headerUsernameAttribute", "X-Remote-User", "headerUsernameIpUnblockedlist", "not an address", "save", "Save"));
        // The refused post re-renders the page with the error flag set in its table.
        assertTrue(refused.body().contains("<td>headerUsernameRegexError</td><td>true</td>"), refused.body());
        // The earlier list is still stored; trim ignores surrounding whitespace in the stored
        // string.
        assertEquals("127.0.0.1", conf.getHeaderUsernameIpUnblockedListAsString().trim());
    }

    @Test
    void settingsPagesNeedAnAdminAndTheFormsCsrfToken() {
        // An anonymous client is redirected to login, while a signed-in non-admin (line below)
        // gets 401.
        assertTrue(Host.client().get(Host.PLUGIN + "/preemptive").headers().firstValue("Location").orElse("").contains("/login.jsp"));
        assertEquals(401, Host.client().login("alice", "alice").get(Host.PLUGIN + "/preemptive").statusCode());

        // An admin post without krb_token is rejected with 400 and nothing is stored.
        HttpResponse<String> forged = admin.post(Host.PLUGIN + "/preemptive", Map.of("save", "Save", "preemptiveEnabled", "on"));
        assertEquals(400, forged.statusCode());
        assertFalse(conf.isPreemptiveAuthEnabled());
    }

    @Test
    void preemptivePathsAreStoredRelativeAndTurnPreemptiveOn() {
        // A full URL including the host's base is stored as the path only, e.g. base +
        // "/secure/Special.jspa" becomes "/secure/Special.jspa"; adding it redirects (302).
        HttpResponse<String> added = submit("preemptive", Map.of("addUrl", Host.get().baseUrl + "/secure/Special.jspa"));
        assertEquals(302, added.statusCode());
        // An excluded path without a leading slash is stored with one: "rest/public" becomes
        // "/rest/public".
        submit("preemptive", Map.of("excludedUrl", "rest/public"));
        assertTrue(conf.isPreemptiveAuthEnabled());
        assertTrue(conf.getForcedSsoUrls().contains("/secure/Special.jspa"), String.valueOf(conf.getForcedSsoUrls()));
        assertTrue(conf.getPreemptiveAuthExcludedPaths().contains("/rest/public"));
        assertTrue(admin.get(Host.PLUGIN + "/preemptive").body().contains("name=\"preemptiveEnabled\" checked"));
    }

    @Test
    void darkFeaturePageTurnsScimOffAndOn() {
        // The dark page redirects after saving, and the radio for the posted value is then
        // rendered checked.
        assertEquals(302, submit("dark", Map.of(DarkFeatureAction.KSSO_SCIM_ENABLED, "false")).statusCode());
        assertTrue(admin.get(Host.PLUGIN + "/dark").body().contains("value=\"false\" checked"));
        submit("dark", Map.of(DarkFeatureAction.KSSO_SCIM_ENABLED, "true"));
        assertTrue(admin.get(Host.PLUGIN + "/dark").body().contains("value=\"true\" checked"));
    }

    @Test
    void disableKerberosKeepsOneGroupListInUse() {
        // The "disable" checkbox turns Kerberos off, and usersInGroupsNotSelected puts the trimmed
        // group " jira-users " on the deny list.
        submit("disable", Map.of("disable", "on", "usersInGroups", "usersInGroupsNotSelected", "addGroup", " jira-users "));
        assertFalse(conf.isKerberosEnabled());
        assertEquals(Set.of("jira-users"), conf.getDisallowKerberosLoginGroups());

        // switching to the allow list moves the deny list's groups over to it
        submit("disable", Map.of("usersInGroups", "usersInGroupsSelected", "addGroup", "administrators", "removeGroup", "jira-users"));
        // Leaving out "disable" turns Kerberos back on; the moved jira-users is removed, so only
        // administrators remains, on the allow list.
        assertTrue(conf.isKerberosEnabled());
        assertEquals(Set.of(), conf.getDisallowKerberosLoginGroups());
        assertEquals(Set.of("administrators"), conf.getAllowKerberosLoginGroups());
    }
}
