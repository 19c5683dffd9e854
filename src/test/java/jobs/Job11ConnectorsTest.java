/*
 * Tests the directory connectors end to end against the shared test host. Before the tests, one
 * connector of each kind is saved through the multipart edit form, and the plug-in's API server is
 * started on a free local port. Each connector is then added to the host as a Crowd directory
 * served by that server. Tests call the Crowd REST API with a connector's id and stored password,
 * run a "Synchronise now" round, check refusals, and open the connector's admin pages. The licence
 * is switched off after each test; at the end the API server is switched off and the host
 * directories and connectors are removed.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.apiserver.ApiServer;
import org.obredor.atlaskerb.apiserver.ApiServerConfManager;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.admin.CrowdDirectoryFinder;
import org.obredor.atlaskerb.hostapp.HostAppFactory;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.exception.FailedAuthenticationException;
import com.atlassian.sal.api.ApplicationProperties;

import testsupport.Host;

@DisplayName("Job 11: directory connectors (Azure AD, Okta, Google Workspace)")
class Job11ConnectorsTest {
    /**
     * Signed-in admin session; with the token below it is used for every form post in this class.
     */
    private static Host.Client admin;
    /**
     * CSRF token taken once from the edit page and reused by every admin post here.
     */
    private static String token;
    /**
     * Base URL of the Crowd REST API on the API server's port; crowd() appends resource paths to
     * it.
     */
    private static String crowd;
    private static int port;
    /**
     * Maps each kind to the connector id parsed from its save redirect; insertion order fixes the
     * loop order to Azure AD, Okta, then Google Workspace.
     */
    private static final Map<String, String> connectors = new LinkedHashMap<>();

    /** Each kind is configured through the edit form (checked against the stand-ins) and added to the host as a Crowd directory of the running API server. */
    @BeforeAll
    static void configureConnectors() throws IOException {
        admin = Host.client().login("admin", "admin");
        // The kind in the query only selects the form shown; the token is what is needed from it.
        token = field(admin.get(Host.PLUGIN + "/edit-connector?kind=OKTA").body(), "krb_token");
        connectors.put("AZURE_AD", saveConnector(Map.of("kind", "AZURE_AD", "tenantId", "stub-tenant", "applicationId", "stub-application",
                "applicationSecret", "stub-secret"), null));
        connectors.put("OKTA", saveConnector(Map.of("kind", "OKTA", "domain", "example.okta.com", "token", "stub-okta-token"), null));
        // Google Workspace also needs a service key, uploaded as a file part read from the stubs
        // folder under the working directory.
        connectors.put("GSUITE", saveConnector(Map.of("kind", "GSUITE", "domain", "example.com", "customerId", "C0stub1",
                "adminAccount", "admin@example.com"), Files.readAllBytes(Path.of("stubs/remote-directory-google-key.json"))));
        // Binding port 0 picks a free port, and the socket is closed at once so the API server can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // setApiServerConfig stores the enabled setting and returns the config, which
        // configChanged then applies to the running server.
        Host.bean(ApiServer.class).configChanged(Host.bean(ApiServerConfManager.class).setApiServerConfig(true, "127.0.0.1", port));
        crowd = "http://127.0.0.1:" + port + "/rest/usermanagement/1/";
        for (String id : connectors.values()) {
            // autoAdd creates a read-only Crowd directory in the host for the connector; the
            // finder then looks it up by connector id.
            HttpResponse<String> added = admin.post(Host.PLUGIN + "/connector/" + id, Map.of("krb_token", token, "autoAdd", "Add",
                    "permission_mode", "READ_ONLY"));
            assertEquals(302, added.statusCode(), added.body());
            assertNotNull(new CrowdDirectoryFinder(Host.bean(HostAppFactory.class).getInstance()).findDirectory(id));
        }
    }

    @AfterAll
    static void removeConnectorsAndStopApiServer() throws Exception {
        // The same port is passed in, so only the enabled flag changes.
        Host.bean(ApiServer.class).configChanged(Host.bean(ApiServerConfManager.class).setApiServerConfig(false, "127.0.0.1", port));
        CrowdDirectoryFinder finder = new CrowdDirectoryFinder(Host.bean(HostAppFactory.class).getInstance());
        for (String id : connectors.values()) {
            // Each connector's host directory is removed first, then its stored connector
            // configuration.
            Host.get().users.removeDirectory(finder.findDirectory(id).getId());
            Host.bean(ConnectorConfManager.class).deleteConnector(id);
        }
    }

    @AfterEach
    void noLicence() {
        Host.licensed(false);
    }

    @Test
    void crowdRestListsUsersGroupsAndMembershipsOfEachKind() {
        Host.licensed(true);
        for (Map.Entry<String, String> connector : connectors.entrySet()) {
            String kind = connector.getKey();
            // Connector id and its stored password authenticate this request; expand=user asks for
            // full user entries, so the email names appear in the body.
            HttpResponse<String> users = crowd(connector.getValue(), "search?entity-type=user&expand=user");
            assertEquals(200, users.statusCode(), kind);
            assertTrue(users.body().contains("alice@example.com") && users.body().contains("bob@example.com"), kind + ": " + users.body());
            // Applies to Azure AD only: the guest account "erin" must not appear in the user list.
            assertTrue(!"AZURE_AD".equals(kind) || !users.body().contains("erin"), "Azure AD guests are listed: " + users.body());

            HttpResponse<String> groups = crowd(connector.getValue(), "search?entity-type=group&expand=group");
            assertEquals(200, groups.statusCode(), kind);
            assertTrue(groups.body().contains("engineering") && groups.body().contains("everyone"), kind + ": " + groups.body());

            HttpResponse<String> memberships = crowd(connector.getValue(), "group/membership");
            assertEquals(200, memberships.statusCode(), kind);
            assertTrue(memberships.body().contains("engineering") && memberships.body().contains("alice@example.com"), kind + ": " + memberships.body());
        }
    }

    /** "Synchronise now" makes the connector's users host users through the Crowd API; the next round drops a removed user. */
    @Test
    void synchroniseNowMakesConnectorUsersHostUsers() throws Exception {
        // The first round runs unlicensed; its post status is not checked, only that the connector
        // page then shows "License error".
        String azure = connectors.get("AZURE_AD");
        Map<String, String> syncNow = Map.of("krb_token", token, "syncNow", "Synchronise now");
        admin.post(Host.PLUGIN + "/connector/" + azure, syncNow);
        assertTrue(admin.get(Host.PLUGIN + "/connector/" + azure).body().contains("License error"), "unlicensed round");

        Host.licensed(true);
        // A licensed round redirects, and its results are visible through the host's CrowdService.
        assertEquals(302, admin.post(Host.PLUGIN + "/connector/" + azure, syncNow).statusCode());
        CrowdService crowdService = Host.bean(CrowdService.class);
        assertTrue(crowdService.isUserMemberOfGroup("bob@example.com", "engineering"));
        assertNull(crowdService.getUser("erin_partner.org#EXT#@example.com"), "Azure AD guest synchronised");
        String page = admin.get(Host.PLUGIN + "/connector/" + azure).body();
        // The page lists synchronised users and the round's duration followed by " ms, succeeded".
        assertTrue(page.contains("alice@example.com") && page.contains(" ms, succeeded"), page);
        // A synchronised user has no usable password in the host, so Crowd authentication fails
        // with "password was invalid".
        FailedAuthenticationException refused = assertThrows(FailedAuthenticationException.class,
                () -> crowdService.authenticate("alice@example.com", "secret"));
        assertTrue(refused.getMessage().contains("password was invalid"), refused.getMessage());

        // Copies the plug-in settings before the header sign-in is switched on, so the finally
        // block can restore them.
        Properties settings = new Properties();
        settings.putAll(Host.bean(KerbConfManager.class).getSettings());
        // Connector data read from the host home directory; rewriting it changes what the next
        // round sees.
        Path data = Host.bean(ApplicationProperties.class).getHomeDirectory().toPath().resolve("remote-directory.json");
        String original = Files.readString(data);
        try {
            admin.post(Host.PLUGIN + "/usernameFromHeader", Map.of("krb_token", token, "enableUsernameFromHeader", "on",
                    "headerUsernameAttribute", "X-Remote-User", "headerUsernameIpUnblockedlist", "127.0.0.1", "save", "Save"));
            Host.Client alice = Host.client();
            alice.get("/login.jsp?os_destination=%2F", "X-Remote-User", "alice@example.com");
            assertTrue(alice.get(Host.PLUGIN + "/api-tokens-user").body().contains("API tokens of alice@example.com"));

            JSONObject withoutBob = new JSONObject(original);
            // Drops the second entry of the users array, which the assert below expects to be bob.
            withoutBob.getJSONArray("users").remove(1);
            Files.writeString(data, withoutBob.toString());
            admin.post(Host.PLUGIN + "/connector/" + azure, syncNow);
            assertNull(crowdService.getUser("bob@example.com"));
            assertTrue(crowdService.isUserMemberOfGroup("alice@example.com", "engineering"));
        } finally {
            // Restores the data file and the settings, then flushes caches, so the header sign-in
            // is off again for later tests.
            Files.writeString(data, original);
            Host.bean(KerbConfManager.class).restoreSettings(settings);
            Host.bean(KerbConfManager.class).flushCaches();
        }
    }

    @Test
    void crowdRestRefusesWithoutLicencePasswordOrAllowedAddress() {
        String okta = connectors.get("OKTA");
        // Sends a valid connector password, yet with no licence the reply is 500 with a "License
        // error" body.
        HttpResponse<String> unlicensed = crowd(okta, "search?entity-type=user");
        assertEquals(500, unlicensed.statusCode());
        assertTrue(unlicensed.body().startsWith("License error"), unlicensed.body());

        Host.licensed(true);
        // A wrong password, an unknown connector id and a missing header each give 401.
        assertEquals(401, Host.client().send("GET", crowd + "search?entity-type=user", null, null,
                "Authorization", basic(okta, "wrong")).statusCode());
        assertEquals(401, Host.client().send("GET", crowd + "search?entity-type=user", null, null,
                "Authorization", basic("no-such-connector", "OKTA")).statusCode());
        assertEquals(401, Host.client().get(crowd + "search?entity-type=user").statusCode());
        // An unknown resource path gives 400.
        assertEquals(400, crowd(okta, "unknown").statusCode());

        // An authentication request for an unknown user gives 400 with USER_NOT_FOUND in the body.
        HttpResponse<String> unknownUser = crowd(okta, "authentication?username=nobody");
        assertEquals(400, unknownUser.statusCode());
        assertTrue(unknownUser.body().contains("USER_NOT_FOUND"), unknownUser.body());

        String addresses = Host.PLUGIN + "/remote-addresses";
        assertEquals(302, admin.post(addresses, Map.of("krb_token", token, "id", okta, "address", "127.0.0.1", "remove", "x")).statusCode());
        try {
            assertEquals(403, crowd(okta, "search?entity-type=user").statusCode());
        } finally {
            assertEquals(302, admin.post(addresses, Map.of("krb_token", token, "id", okta, "address", "127.0.0.1")).statusCode());
        }
        assertEquals(200, crowd(okta, "search?entity-type=user").statusCode());
    }

    @Test
    void editFormRejectsMissingFieldsAndBadCredentials() {
        // Counts the stored connectors so the end of the block can show that no refused form
        // stored one.
        int before = Host.bean(ConnectorConfManager.class).getDirectories().size();
        // Empty required fields re-render the form with 200 and "Missing" instead of a redirect.
        HttpResponse<String> missing = multipart(Map.of("krb_token", token, "kind", "OKTA", "domain", "", "token", ""), null);
        assertEquals(200, missing.statusCode());
        assertTrue(missing.body().contains("Missing"), missing.body());
        // Credentials are checked when the form is saved; a wrong Okta token or Azure secret
        // re-renders the form with "Error:".
        HttpResponse<String> badToken = multipart(Map.of("krb_token", token, "kind", "OKTA", "domain", "example.okta.com", "token", "wrong"), null);
        assertTrue(badToken.body().contains("Error:"), badToken.body());
        HttpResponse<String> badSecret = multipart(Map.of("krb_token", token, "kind", "AZURE_AD", "tenantId", "stub-tenant",
                "applicationId", "stub-application", "applicationSecret", "wrong"), null);
        assertTrue(badSecret.body().contains("Error:"), badSecret.body());
        assertEquals(before, Host.bean(ConnectorConfManager.class).getDirectories().size());

        HttpResponse<String> overview = admin.get(Host.PLUGIN + "/provisioning/overview");
        assertEquals(200, overview.statusCode());
        HttpResponse<String> show = admin.get(Host.PLUGIN + "/connector/" + connectors.get("OKTA"));
        assertTrue(show.body().contains("Okta"), show.body());
        // An unknown connector id gives 404.
        assertEquals(404, admin.get(Host.PLUGIN + "/connector/no-such-connector").statusCode());
        // Each admin page for a connector is opened by its id and must answer 200.
        for (String page : new String[] {"edit-connector", "connector-users", "connector-groups", "user-filtering", "user-authentication",
                "remote-addresses", "crowd-permissions"}) {
            HttpResponse<String> shown = admin.get(Host.PLUGIN + "/" + page + "?id=" + connectors.get("OKTA"));
            assertEquals(200, shown.statusCode(), page + ": " + shown.body());
        }
    }

    private static String saveConnector(Map<String, String> fields, byte[] keyFile) {
        Map<String, String> form = new LinkedHashMap<>(fields);
        form.put("krb_token", token);
        HttpResponse<String> saved = multipart(form, keyFile);
        assertEquals(302, saved.statusCode(), saved.body());
        String location = saved.headers().firstValue("Location").orElse("");
        // The new connector's id is the last path segment of the save redirect; with no Location
        // header, this gives an empty string.
        return location.substring(location.lastIndexOf('/') + 1);
    }

    private static HttpResponse<String> multipart(Map<String, String> fields, byte[] keyFile) {
        // Fixed boundary string; the field values sent here contain no line starting with it.
        String boundary = "----job11boundary";
        StringBuilder body = new StringBuilder();
        fields.forEach((name, value) -> body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                .append(name).append("\"\r\n\r\n").append(value).append("\r\n"));
        // An empty connectorId part is added to every post from this class, after the given
        // fields.
        body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"connectorId\"\r\n\r\n\r\n");
        if (keyFile != null) {
            // The key file is sent as a JSON file part, decoded as UTF-8 text into the string
            // body.
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"keyFile\"; filename=\"key.json\"\r\n")
                    .append("Content-Type: application/json\r\n\r\n").append(new String(keyFile, StandardCharsets.UTF_8)).append("\r\n");
        }
        // The closing delimiter has two trailing dashes, which ends the multipart body.
        body.append("--").append(boundary).append("--\r\n");
        return admin.send("POST", Host.PLUGIN + "/edit-connector", "multipart/form-data; boundary=" + boundary, body.toString());
    }

    private static HttpResponse<String> crowd(String connectorId, String path) {
        // Uses the connector's own stored password, so the Basic credentials match what the API
        // server checks.
        String password = Host.bean(ConnectorConfManager.class).getDirectory(connectorId).getPassword();
        return Host.client().send("GET", crowd + path, null, null, "Authorization", basic(connectorId, password));
    }

    private static String basic(String user, String password) {
        // Basic credentials are "user:password" in UTF-8, Base64-encoded.
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    private static String field(String html, String name) {
        // Same pattern as in Job10ScimTest: name before value, exact spacing, first match only;
        // the assert prints the page when the field is missing.
        Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(html);
        assertTrue(m.find(), "no field " + name + " in " + html);
        return m.group(1);
    }
}
