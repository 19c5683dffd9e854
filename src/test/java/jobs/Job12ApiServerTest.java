/*
 * End-to-end tests drive the API server's admin page as a logged-in admin, posting forms that echo
 * the page's krb_token, then check the server bean, the stored Crowd URL and what the server
 * answers over HTTP on a local port. One test starts the server, ties a connector's Crowd
 * directory to it, probes metrics and SCIM, and stops it again; another posts bad addresses and
 * ports; a third runs the scheduler's job runner directly. After each test the hook pushes a
 * disabled config to the server and drops the license, so no running server or license state
 * outlives a test.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.apiserver.ApiServer;
import org.obredor.atlaskerb.apiserver.ApiServerConfManager;
import org.obredor.atlaskerb.apiserver.ApiServerConfigJobRunner;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.admin.CrowdDirectoryFinder;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.connector.model.ObjectTypeFilter;
import org.obredor.atlaskerb.connector.model.UserLookupTransform;
import org.obredor.atlaskerb.connector.model.filters.GroupFilter;
import org.obredor.atlaskerb.connector.model.filters.UserMembershipFilter;
import org.obredor.atlaskerb.connector.model.filters.UserTypeSelectionFilter;
import org.obredor.atlaskerb.connector.okta.OktaDirectory;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.scim.ScimConfManager;

import hoststub.platform.StubSchedulerService;
import testsupport.Host;

@DisplayName("Job 12: API server")
class Job12ApiServerTest {
    private static final String PAGE = Host.PLUGIN + "/api-server";

    @AfterEach
    void stopServer() {
        // The config returned by setApiServerConfig is handed straight to configChanged, so the
        // disabled setting takes effect at once instead of waiting for a job runner pass.
        Host.bean(ApiServer.class).configChanged(Host.bean(ApiServerConfManager.class).setApiServerConfig(false, "127.0.0.1", 1));
        Host.licensed(false);
    }

    @Test
    void adminStartsAndStopsTheServerThatServesCrowdScimAndMetrics() throws Exception {
        Host.Client admin = Host.client().login("admin", "admin");
        // Every later post carries this token scraped from the page's hidden field; the same token
        // is reused for all posts in the test.
        String token = field(admin.get(PAGE).body(), "krb_token");
        ConnectorConfManager connectors = Host.bean(ConnectorConfManager.class);
        String connector = connectors.saveOrEdit(new OktaDirectory(new Directory.Common(connectors.nextId(), "OKTA", "pw", Set.of("127.0.0.1"),
                UserMembershipFilter.ALL, GroupFilter.ALL, new UserTypeSelectionFilter(UserTypeSelectionFilter.SelectionMode.ALL),
                ObjectTypeFilter.USERS_GROUPS_MEMBERSHIPS, UserLookupTransform.NONE), "example.okta.com", "stub-okta-token")).getId();
        // A successful connector post answers with a redirect, and the finder lookups below expect
        // a host Crowd directory for this connector afterwards.
        assertEquals(302, admin.post(Host.PLUGIN + "/connector/" + connector, Map.of("krb_token", token, "autoAdd", "x")).statusCode());
        CrowdDirectoryFinder finder = new CrowdDirectoryFinder(Host.bean(HostAppFactory.class).getInstance());
        // freePort closes its socket before returning, so the port is only likely to be free when
        // the server binds it.
        int port = freePort();
        // The checkbox value "on" enables the server, and the save applies at once: the server
        // runs right after the 302 with no scheduler run.
        HttpResponse<String> saved = admin.post(PAGE, Map.of("krb_token", token, "crowdApiEnabled", "on",
                "crowdApiAddress", "127.0.0.1", "crowdApiPort", String.valueOf(port)));
        assertEquals(302, saved.statusCode(), saved.body());
        ApiServer server = Host.bean(ApiServer.class);
        assertTrue(server.isRunning());
        assertEquals("http://127.0.0.1:" + port + "/rest/", Host.bean(ApiServerConfManager.class).getCrowdServerUrl());
        // The host's Crowd directory of a connector follows the server to its new address.
        assertEquals("http://127.0.0.1:" + port + "/rest/", finder.findDirectory(connector).getAttributes().get("crowd.server.url"));
        // The directory and connector are removed here because the after-each hook does not remove
        // them.
        Host.get().users.removeDirectory(finder.findDirectory(connector).getId());
        connectors.deleteConnector(connector);

        String base = "http://127.0.0.1:" + port;
        // A fresh client with no login is used, so metrics answer without a session.
        assertEquals(200, Host.client().get(base + "/metrics/").statusCode());
        // The license is switched on for the SCIM part; the after-each hook switches it off again.
        Host.licensed(true);
        // The API server's SCIM endpoint stays on when the one on the base URL is switched off.
        assertEquals(302, admin.post(PAGE, Map.of("krb_token", token, "disableBaseUrl", "x")).statusCode());
        try {
            assertFalse(Host.bean(ScimConfManager.class).isScimBaseUrlEndpointEnabled());
            // The 404 comes with a body from the SCIM handler, which shows the endpoint still
            // answers on the API server while the base-URL one is off.
            HttpResponse<String> scim = Host.client().get(base + "/scim/no-such-tenant/v2/Users");
            assertEquals(404, scim.statusCode());
            assertTrue(scim.body().contains("unknown or disabled"), scim.body());
        } finally {
            // Running in finally restores the base-URL endpoint even when an assertion above
            // fails.
            admin.post(PAGE, Map.of("krb_token", token, "enableBaseUrl", "x"));
        }
        assertTrue(Host.bean(ScimConfManager.class).isScimBaseUrlEndpointEnabled());

        // Leaving crowdApiEnabled out of the form reads as an unchecked box, so this post stops
        // the server.
        assertEquals(302, admin.post(PAGE, Map.of("krb_token", token, "crowdApiAddress", "127.0.0.1", "crowdApiPort", String.valueOf(port))).statusCode());
        assertFalse(server.isRunning());
        // With the server stopped the port refuses the connection, which the test client surfaces
        // as IllegalStateException.
        assertThrows(IllegalStateException.class, () -> Host.client().get(base + "/metrics/"));
    }

    @Test
    void invalidAddressOrPortIsShownAndNotSaved() {
        Host.Client admin = Host.client().login("admin", "admin");
        String token = field(admin.get(PAGE).body(), "krb_token");
        ApiServerConfManager conf = Host.bean(ApiServerConfManager.class);
        // The state id taken before the loop must still match afterwards, proving no invalid post
        // changed the stored config.
        String before = conf.getConfig().getStateId();
        // Each row is address, port and the error key expected on the page: an octet of 300, only
        // three octets, port 0, port 70000 and a non-numeric port.
        for (String[] bad : new String[][] {{"300.1.1.1", "8095", "invalidIp"}, {"1.2.3", "8095", "invalidIp"}, {"127.0.0.1", "0", "invalidPort"},
                {"127.0.0.1", "70000", "invalidPort"}, {"127.0.0.1", "x", "invalidPort"}}) {
            HttpResponse<String> page = admin.post(PAGE, Map.of("krb_token", token, "crowdApiEnabled", "on", "crowdApiAddress", bad[0], "crowdApiPort", bad[1]));
            // Invalid input re-renders the page with 200 instead of redirecting as a successful
            // save does.
            assertEquals(200, page.statusCode());
            // Errors appear as table rows of key and flag, so a match on "invalidPort" then "true"
            // pins the error to the right field.
            assertTrue(page.body().contains("<td>" + bad[2] + "</td><td>true</td>"), bad[0] + ":" + bad[1] + " " + page.body());
        }
        assertEquals(before, conf.getConfig().getStateId());
        assertFalse(Host.bean(ApiServer.class).isRunning());
    }

    @Test
    void jobRunnerAppliesEachSavedConfigOnceAndReportsStartFailures() throws IOException {
        ApiServerConfManager conf = Host.bean(ApiServerConfManager.class);
        ApiServer server = Host.bean(ApiServer.class);
        StubSchedulerService scheduler = Host.bean(StubSchedulerService.class);

        // Saving the config alone does not start the server; only the job runner applies it.
        conf.setApiServerConfig(true, "127.0.0.1", freePort());
        assertFalse(server.isRunning());
        assertTrue(scheduler.runNow(ApiServerConfigJobRunner.JOB_RUNNER_KEY).isSuccess());
        assertTrue(server.isRunning());
        // assertSame on the next run shows a second pass over an unchanged config keeps the same
        // config object, so the server is not restarted.
        Object config = server.getConfig();
        assertTrue(scheduler.runNow(ApiServerConfigJobRunner.JOB_RUNNER_KEY).isSuccess());
        assertSame(config, server.getConfig());

        // Holding a socket on the port makes the bind fail; the job still reports success, leaving
        // the server stopped with its start exception recorded.
        try (ServerSocket taken = new ServerSocket(0)) {
            conf.setApiServerConfig(true, "127.0.0.1", taken.getLocalPort());
            assertTrue(scheduler.runNow(ApiServerConfigJobRunner.JOB_RUNNER_KEY).isSuccess());
            assertFalse(server.isRunning());
            assertNotNull(server.getStartException());
        }
    }

    private static int freePort() throws IOException {
        // Port 0 makes the system pick a free ephemeral port, read back before the socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String field(String html, String name) {
        // The name is inserted into the regex unescaped and must come right before value with one
        // space, as in name="krb_token" value="abc".
        Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(html);
        assertTrue(m.find(), "no field " + name + " in " + html);
        return m.group(1);
    }
}
