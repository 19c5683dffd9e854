package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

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
        assertTrue(page.body().contains("Kerberos configured: false"), page.body());
    }

    @Test
    void pingAnswersPongForASignedInUser() {
        HttpResponse<String> ping = Host.client().login("alice", "alice").get("/rest/ksso/1.0/ping");
        assertEquals(200, ping.statusCode());
        assertTrue(ping.body().contains("\"pong\""), ping.body());
    }
}
