/*
 * Checks the dashboard's admin guard, the ping endpoint, and the counters, failures, debug-info
 * and support pages. In the last test one CSRF token, read from the counters page, is posted to
 * the counters, failures and providers pages. That test removes the provider it creates at its
 * end.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import org.obredor.atlaskerb.KerbConfManager;

import testsupport.Host;

@DisplayName("Job 18: dashboard, statistics and support")
class Job18DashboardTest {

    @Test
    void adminSeesDashboardAndOthersAreSentToLogin() {
        HttpResponse<String> anonymous = Host.client().get(Host.PLUGIN + "/dashboard");
        assertEquals(302, anonymous.statusCode());
        assertTrue(anonymous.headers().firstValue("Location").orElse("").contains("/login.jsp"));

        HttpResponse<String> page = Host.client().login("admin", "admin").get(Host.PLUGIN + "/dashboard");
        assertEquals(200, page.statusCode());
        // On the shared host no Kerberos is set up, so the dashboard reports it as not configured.
        assertTrue(page.body().contains("Kerberos configured: false"), page.body());
    }

    @Test
    void pingAnswersPongForASignedInUser() {
        HttpResponse<String> ping = Host.client().login("alice", "alice").get("/rest/ksso/1.0/ping");
        assertEquals(200, ping.statusCode());
        assertTrue(ping.body().contains("\"pong\""), ping.body());
    }

    @Test
    void countersAndFailureCollectionAreSwitchedAndDebugInfoHidesSecrets() {
        Host.Client admin = Host.client().login("admin", "admin");
        KerbConfManager settings = Host.bean(KerbConfManager.class);
        String token = Job05OidcLoginTest.csrfToken(admin, "/counters");
        // The checkbox field present turns the manual login log on; the post without it turns the
        // log off, as an unchecked box would.
        assertEquals(302, admin.post(Host.PLUGIN + "/counters", Map.of("krb_token", token, "manualLoginLog", "on")).statusCode());
        assertTrue(settings.isManualLoginLogEnabled());
        admin.post(Host.PLUGIN + "/counters", Map.of("krb_token", token));
        assertTrue(!settings.isManualLoginLogEnabled());
        assertTrue(admin.get(Host.PLUGIN + "/counters").body().contains("<td>attempts</td>"));

        // With both enable and disable in one post, collection ends up on; with only disable it
        // ends up off.
        admin.post(Host.PLUGIN + "/failures", Map.of("krb_token", token, "enable", "", "disable", ""));
        assertTrue(settings.isClientFailureCollectionEnabled());
        admin.post(Host.PLUGIN + "/failures", Map.of("krb_token", token, "disable", ""));
        assertTrue(!settings.isClientFailureCollectionEnabled());

        Job05OidcLoginTest.createProvider(admin, "debug18");
        String debug = admin.get(Host.PLUGIN + "/debuginfo").body();
        // Debug info names the provider but shows asterisks, not the value s3cret; the support
        // page links to it, and non-admins get 401.
        assertTrue(debug.contains("debug18") && !debug.contains("s3cret") && debug.contains("**********"), debug);
        assertTrue(admin.get(Host.PLUGIN + "/support").body().contains("href=\"debuginfo\""));
        assertEquals(401, Host.client().login("alice", "alice").get(Host.PLUGIN + "/debuginfo").statusCode());
        admin.post(Host.PLUGIN + "/providers", Map.of("krb_token", token, "removeIdp", "debug18"));
    }
}
