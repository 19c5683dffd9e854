/*
 * Tests the plug-in's SCIM server end to end against the shared test host. Before any test, one
 * SCIM directory is created through the admin setup wizard. That step fills the static admin
 * client, tenant id and SCIM base path that every test then uses. Each test calls the tenant's
 * endpoint through scim(), which sends the bearer secret, and checks the replies and the host's
 * user store directly. After each test the licence is switched off again, and after all tests the
 * directory and its tenant configuration are deleted.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.atlassian.crowd.exception.UserNotFoundException;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.scim.ScimConfManager;

import hoststub.crowd.UserStore;
import testsupport.Host;

@DisplayName("Job 10: SCIM 1.1 and 2.0 server")
class Job10ScimTest {
    /**
     * Bearer secret stored by the wizard and sent by scim() on every call; it must pass the
     * wizard's length check, which refuses "abc" as too short.
     */
    private static final String SECRET = "scim-bearer-secret";
    /**
     * Sent as Content-Type only when a request has a body.
     */
    private static final String JSON = "application/scim+json";
    /**
     * Signed-in admin session, shared by the wizard steps and the admin-page checks.
     */
    private static Host.Client admin;
    /**
     * Tenant id read from the first wizard page and sent back on every wizard step and settings
     * form.
     */
    private static String tenant;
    /**
     * SCIM base path of the tenant, set only once the wizard has finished; requests made before
     * that would have a null prefix.
     */
    private static String scim;

    /** Creates the SCIM directory through the admin's setup wizard (network, tenant, idp steps). */
    @BeforeAll
    static void setUpDirectoryThroughWizard() {
        admin = Host.client().login("admin", "admin");
        // The GENERIC setup page renders hidden tenantId and krb_token fields, which field()
        // extracts from the HTML.
        HttpResponse<String> page = admin.get(Host.PLUGIN + "/scim/setup-scim?kind=GENERIC");
        assertEquals(200, page.statusCode(), page.body());
        tenant = field(page.body(), "tenantId");
        // One CSRF token is reused for every wizard step, so the steps must share this admin
        // session.
        String token = field(page.body(), "krb_token");
        // A 302 means the wizard accepted the network step and moved on; an error re-renders the
        // page with 200 instead.
        assertEquals(302, wizard(token, Map.of("scimBaseUrlEndpointEnabled", "on", "next", "Next")).statusCode());

        // A too-short secret is refused on the same step, so the page comes back with "tooshort"
        // rather than a redirect, and nothing advances.
        HttpResponse<String> tooShort = wizard(token, Map.of("directoryName", "Test SCIM", "applicationSecret", "abc", "next", "Next"));
        assertTrue(tooShort.body().contains("tooshort"), tooShort.body());

        assertEquals(302, wizard(token, Map.of("directoryName", "Test SCIM", "applicationSecret", SECRET, "next", "Next")).statusCode());
        // The last step has no fields of its own; its redirect points at the overview page of the
        // new directory, which proves the tenant was stored.
        HttpResponse<String> done = wizard(token, Map.of("next", "Next"));
        assertTrue(done.headers().firstValue("Location").orElse("").endsWith("/scim/directory/" + tenant));
        scim = "/plugins/servlet/ksso/scim/" + tenant;
    }

    @AfterAll
    static void removeDirectory() {
        // Removes both the directory and the tenant config, so the next run can create a directory
        // named "Test SCIM" again without hitting the duplicate-name check.
        Host.bean(ScimConfManager.class).deleteScimDirectoryAndTenantConfig(tenant);
    }

    @AfterEach
    void noLicence() {
        // Leaves the host unlicensed after each test, so a licence switched on by one test never
        // carries into the next.
        Host.licensed(false);
    }

    @Test
    void provisionsSearchesPatchesAndDeletesOverScim2() throws Exception {
        Host.licensed(true);
        // The host-side directory id lets the test check the user store directly instead of
        // trusting the SCIM replies alone.
        long directoryId = Host.bean(ScimConfManager.class).getScimDirectory(tenant).get().getDirectoryId();
        UserStore users = Host.get().users;

        HttpResponse<String> created = scim("POST", "/v2/Users", "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:User\"],"
                + "\"userName\":\"scim.user\",\"name\":{\"givenName\":\"Scim\",\"familyName\":\"User\"},"
                + "\"emails\":[{\"value\":\"scim.user@example.com\",\"primary\":true}],\"active\":true}");
        assertEquals(201, created.statusCode(), created.body());
        String userId = new JSONObject(created.body()).getString("id");
        // The create request sent no externalId, and the reply must not invent one.
        assertFalse(new JSONObject(created.body()).has("externalId"), created.body());
        assertEquals("scim.user@example.com", users.findUser(directoryId, "scim.user").getEmailAddress());

        // The filter holds spaces and quotes, so it is URL-encoded before it goes into the query
        // string.
        String filter = URLEncoder.encode("userName eq \"scim.user\"", StandardCharsets.UTF_8);
        JSONObject found = new JSONObject(scim("GET", "/v2/Users?filter=" + filter, null).body());
        assertEquals(1, found.getInt("totalResults"));
        assertEquals(userId, found.getJSONArray("Resources").getJSONObject(0).getString("id"));

        HttpResponse<String> group = scim("POST", "/v2/Groups", "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:Group\"],\"displayName\":\"scim-group\"}");
        assertEquals(201, group.statusCode(), group.body());
        String groupId = new JSONObject(group.body()).getString("id");
        // Adds the user to the group by SCIM id, not by user name; the 204 means success with no
        // body.
        HttpResponse<String> patched = scim("PATCH", "/v2/Groups/" + groupId, "{\"schemas\":[\"urn:ietf:params:scim:api:messages:2.0:PatchOp\"],"
                + "\"Operations\":[{\"op\":\"add\",\"path\":\"members\",\"value\":[{\"value\":\"" + userId + "\"}]}]}");
        assertEquals(204, patched.statusCode(), patched.body());
        assertTrue(users.isUserMemberOfGroup(directoryId, "scim.user", "scim-group"));

        HttpResponse<String> other = scim("POST", "/v2/Users", "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:User\"],"
                + "\"userName\":\"scim.other\",\"name\":{\"givenName\":\"Scim\",\"familyName\":\"Other\"},"
                + "\"emails\":[{\"value\":\"scim.other@example.com\",\"primary\":true}],\"active\":true}");
        String otherId = new JSONObject(other.body()).getString("id");
        // A replace of members swaps the whole list, so afterwards scim.user is out and only
        // scim.other is in.
        assertEquals(204, scim("PATCH", "/v2/Groups/" + groupId, "{\"schemas\":[\"urn:ietf:params:scim:api:messages:2.0:PatchOp\"],"
                + "\"Operations\":[{\"op\":\"replace\",\"path\":\"members\",\"value\":[{\"value\":\"" + otherId + "\"}]}]}").statusCode());
        assertFalse(users.isUserMemberOfGroup(directoryId, "scim.user", "scim-group"), "replace leaves only the new member");
        assertTrue(users.isUserMemberOfGroup(directoryId, "scim.other", "scim-group"));

        // Puts the replace at a later clock reading than the create, so a replace that reset
        // meta.created would give a different value in the check below.
        Thread.sleep(10);
        HttpResponse<String> replaced = scim("PUT", "/v2/Users/" + userId, "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:User\"],"
                + "\"userName\":\"scim.user\",\"name\":{\"givenName\":\"Scim\",\"familyName\":\"Replaced\"},"
                + "\"emails\":[{\"value\":\"scim.user@example.com\",\"primary\":true}],\"active\":true}");
        assertEquals(200, replaced.statusCode(), replaced.body());
        // The created timestamps are compared as exact strings from the two replies.
        assertEquals(new JSONObject(created.body()).getJSONObject("meta").getString("created"),
                new JSONObject(replaced.body()).getJSONObject("meta").getString("created"), "a replace keeps the creation time");
        assertEquals(200, scim("DELETE", "/v2/Users/" + otherId, null).statusCode());

        // After the delete, the host store throws UserNotFoundException and SCIM answers 404, so
        // the user is gone in both views.
        assertEquals(200, scim("DELETE", "/v2/Users/" + userId, null).statusCode());
        assertThrows(UserNotFoundException.class, () -> users.findUser(directoryId, "scim.user"));
        assertEquals(404, scim("GET", "/v2/Users/" + userId, null).statusCode());
    }

    @Test
    void refusesWithoutLicenceTokenKnownTenantOrEnabledEndpoint() {
        // Runs before any licence is switched on: even with the right bearer secret, the reply is
        // 500 with a "License error" body, not 401.
        HttpResponse<String> unlicensed = scim("GET", "/v2/Users", null);
        assertEquals(500, unlicensed.statusCode());
        assertTrue(unlicensed.body().startsWith("License error"), unlicensed.body());

        Host.licensed(true);
        // With a licence, a wrong bearer secret and a missing Authorization header both give 401.
        assertEquals(401, Host.client().send("GET", scim + "/v2/Users", null, null, "Authorization", "Bearer wrong-secret").statusCode());
        assertEquals(401, Host.client().get(scim + "/v2/Users").statusCode());
        // An unknown tenant gives 404 even with a valid secret, and the body names the tenant as
        // unknown or disabled.
        HttpResponse<String> unknown = Host.client().send("GET", "/plugins/servlet/ksso/scim/no-such-tenant/v2/Users", null, null, "Authorization", "Bearer " + SECRET);
        assertEquals(404, unknown.statusCode());
        assertTrue(unknown.body().contains("unknown or disabled"), unknown.body());
        // The version path alone, with no resource after it, is refused with 400.
        assertEquals(400, scim("GET", "/v2", null).statusCode());

        ScimConfManager conf = Host.bean(ScimConfManager.class);
        // With the base URL endpoint switched off, the known tenant answers 404 as well; the
        // finally block switches it back on so the later tests can reach the endpoint.
        conf.setscimBaseUrlEndpointEnabled(false);
        try {
            assertEquals(404, scim("GET", "/v2/Users", null).statusCode());
        } finally {
            conf.setscimBaseUrlEndpointEnabled(true);
        }
    }

    @Test
    void servesScim11UsersAndSchemasOfBothVersions() {
        Host.licensed(true);
        HttpResponse<String> v2 = scim("GET", "/v2/Schemas", null);
        assertEquals(200, v2.statusCode());
        assertTrue(v2.body().contains("urn:ietf:params:scim:schemas:core:2.0:User"), v2.body());
        HttpResponse<String> v1 = scim("GET", "/v1/Schemas", null);
        assertEquals(200, v1.statusCode());
        assertTrue(v1.body().contains("urn:scim:schemas:core:1.0"), v1.body());
        // Schemas are read-only, so POST gives 405; the .search endpoint answers 501.
        assertEquals(405, scim("POST", "/v2/Schemas", "{}").statusCode());
        assertEquals(501, scim("POST", "/v2/Users/.search", "{}").statusCode());
        // A SCIM 1.1 user uses the 1.0 core schema URN and sends no active flag; it is read back
        // and deleted over the v1 paths.
        HttpResponse<String> v1User = scim("POST", "/v1/Users", "{\"schemas\":[\"urn:scim:schemas:core:1.0\"],\"userName\":\"scim.v1\","
                + "\"name\":{\"givenName\":\"Scim\",\"familyName\":\"One\"},\"emails\":[{\"value\":\"scim.v1@example.com\",\"primary\":true}]}");
        assertEquals(201, v1User.statusCode(), v1User.body());
        String id = new JSONObject(v1User.body()).getString("id");
        assertEquals("scim.v1", new JSONObject(scim("GET", "/v1/Users/" + id, null).body()).getString("userName"));
        assertEquals(200, scim("DELETE", "/v1/Users/" + id, null).statusCode());
    }

    @Test
    void adminSwitchesToBasicAuthAndRenamesKeepingTheStoredSecret() throws Exception {
        Host.licensed(true);
        String page = Host.PLUGIN + "/scim/advanced-scim-settings";
        String token = field(admin.get(page + "?tenantId=" + tenant).body(), "krb_token");
        // Switches the tenant to Basic auth with its own password, using the CSRF token read from
        // the settings page.
        assertEquals(302, admin.post(page, Map.of("krb_token", token, "tenantId", tenant, "actionSaveCredentials", "x",
                "scimAuthMethod", "BASIC", "plainTextPassword", "basic-password")).statusCode());
        try {
            // Under Basic auth the bearer secret no longer works; the Basic user name is the
            // tenant id.
            assertEquals(401, scim("GET", "/v2/Users", null).statusCode());
            String basic = "Basic " + java.util.Base64.getEncoder().encodeToString((tenant + ":basic-password").getBytes(StandardCharsets.UTF_8));
            assertEquals(200, Host.client().send("GET", scim + "/v2/Users", null, null, "Authorization", basic).statusCode());
        } finally {
            // Restores bearer auth with the same secret, so scim() and the later tests
            // authenticate again even if a check above failed.
            admin.post(page, Map.of("krb_token", token, "tenantId", tenant, "actionSaveCredentials", "x",
                    "scimAuthMethod", "BEARER", "applicationSecretPlainText", SECRET));
        }
        assertEquals(200, scim("GET", "/v2/Users", null).statusCode());

        String edit = Host.PLUGIN + "/scim/edit-directory";
        Map<String, String> form = new java.util.HashMap<>(Map.of("krb_token", token, "tenantId", tenant, "kind", "GENERIC",
                "applicationSecret", "********", "directoryName", "Renamed SCIM"));
        assertEquals(302, admin.post(edit, form).statusCode());
        long directoryId = Host.bean(ScimConfManager.class).getScimDirectory(tenant).get().getDirectoryId();
        // The host directory name gets a "SCIM: " prefix in front of the name entered in the form.
        assertEquals("SCIM: Renamed SCIM", Host.get().users.getDirectory(directoryId).getName());
        assertEquals(200, scim("GET", "/v2/Users", null).statusCode());
        form.put("directoryName", " ");
        // A blank name is refused, and the form comes back naming the directoryName field instead
        // of redirecting.
        assertTrue(admin.post(edit, form).body().contains("directoryName"));
        // The name is reset to "Test SCIM", which adminPagesShowTheDirectoryAndRefuseOthers looks
        // for and the duplicate check relies on.
        form.put("directoryName", "Test SCIM");
        assertEquals(302, admin.post(edit, form).statusCode());
    }

    @Test
    void adminPagesShowTheDirectoryAndRefuseOthers() {
        // The overview page is fetched before the licence is switched on, so it is shown to an
        // admin even when unlicensed.
        HttpResponse<String> overview = admin.get(Host.PLUGIN + "/scim/directory/" + tenant);
        assertEquals(200, overview.statusCode());
        assertTrue(overview.body().contains("Test SCIM"), overview.body());
        Host.licensed(true);
        // Makes one request so the event log has an entry in the form "METHOD path status".
        scim("GET", "/v2/Users", null);
        HttpResponse<String> events = admin.get(Host.PLUGIN + "/scim/events/" + tenant);
        assertTrue(events.body().contains("GET " + scim + "/v2/Users 200"), events.body());
        assertEquals(200, admin.get(Host.PLUGIN + "/scim/users?tenantId=" + tenant).statusCode());
        assertEquals(200, admin.get(Host.PLUGIN + "/scim/edit-directory?tenantId=" + tenant).statusCode());
        assertEquals(200, admin.get(Host.PLUGIN + "/scim/advanced-scim-settings?tenantId=" + tenant).statusCode());

        // A second wizard run gets a new tenant id and token. Its first step passes, but its name
        // differs from "Test SCIM" only in case and is still refused as existing.
        HttpResponse<String> again = admin.get(Host.PLUGIN + "/scim/setup-scim?kind=GENERIC");
        HttpResponse<String> duplicate = admin.post(Host.PLUGIN + "/scim/setup-scim", Map.of("krb_token", field(again.body(), "krb_token"),
                "tenantId", field(again.body(), "tenantId"), "scimBaseUrlEndpointEnabled", "on", "next", "Next"));
        assertEquals(302, duplicate.statusCode());
        duplicate = admin.post(Host.PLUGIN + "/scim/setup-scim", Map.of("krb_token", field(again.body(), "krb_token"),
                "tenantId", field(again.body(), "tenantId"), "directoryName", "test scim", "applicationSecret", SECRET, "next", "Next"));
        assertTrue(duplicate.body().contains("exists already"), duplicate.body());

        // A signed-in user who is not an admin gets 401 on the wizard.
        assertEquals(401, Host.client().login("alice", "alice").get(Host.PLUGIN + "/scim/setup-scim?kind=GENERIC").statusCode());
        // A post without krb_token is refused with 400.
        assertEquals(400, admin.post(Host.PLUGIN + "/scim/setup-scim", Map.of("tenantId", tenant, "next", "Next")).statusCode());
    }

    private static HttpResponse<String> wizard(String token, Map<String, String> fields) {
        // A mutable copy, since Map.of maps cannot take the added token and tenant.
        Map<String, String> form = new java.util.HashMap<>(fields);
        form.put("krb_token", token);
        form.put("tenantId", tenant);
        return admin.post(Host.PLUGIN + "/scim/setup-scim", form);
    }

    private static HttpResponse<String> scim(String method, String path, String body) {
        // The body and content type are both null for requests without a body, such as GET and
        // DELETE.
        return Host.client().send(method, scim + path, body == null ? null : JSON, body, "Authorization", "Bearer " + SECRET);
    }

    private static String field(String html, String name) {
        // Expects name before value, each in double quotes, with exactly one space between them;
        // any other attribute order fails the assert, which then prints the page. Only the first
        // match is used.
        Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(html);
        assertTrue(m.find(), "no field " + name + " in " + html);
        return m.group(1);
    }
}
