/*
 * Checks the plug-in's login test for a SAML provider. An admin starts a test, signs in at the
 * provider as alice and reads the recorded evaluation, then re-evaluates it with other user-name
 * settings, saves them and deletes the test. A second test records a test run by a non-admin
 * without signing him in, and checks that the host's outbox has a mail for the configured
 * notification address. Providers come from SamlIdps.addLauncherIdp, and forms carry CSRF tokens
 * read from the pages themselves.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import testsupport.Host;

@DisplayName("Job 07: login test against an identity provider")
class Job07LoginTestTest {

    @Test
    void adminRunsALoginTestAndReadsItsEvaluation() {
        Host.Client admin = Host.client().login("admin", "admin");
        String id = SamlIdps.addLauncherIdp(admin, new JSONObject());
        String provider = Host.PLUGIN + "/providers/" + id;

        // The user-test page links to the relative "login?test", which starts a test login instead
        // of a normal one.
        HttpResponse<String> userTest = admin.get(SamlIdps.sp(id, "usertest"));
        assertEquals(200, userTest.statusCode());
        assertTrue(userTest.body().contains("href=\"login?test\""), userTest.body());

        // "?run" redirects to the SP login with "?test"; the Location is absolute, so the
        // expectation includes the base URL.
        HttpResponse<String> run = admin.get(provider + "/evaluate-test?run");
        assertEquals(Host.get().baseUrl + SamlIdps.sp(id, "login") + "?test", run.headers().firstValue("Location").orElse(""));
        // idpForm signs alice in at the provider for the test login, and postForm sends the
        // provider's answer to the SP, which records the test and redirects to its evaluation.
        HttpResponse<String> recorded = SamlIdps.postForm(admin, SamlIdps.idpForm(admin, SamlIdps.sp(id, "login") + "?test", "alice"));
        assertEquals(302, recorded.statusCode(), recorded.body());
        String result = recorded.headers().firstValue("Location").orElseThrow();
        assertTrue(result.startsWith(Host.get().baseUrl + provider + "/evaluate-test?id="), result);
        // The test id is everything after "id="; for example, ".../evaluate-test?id=42" gives
        // "42".
        String testId = result.substring(result.indexOf("id=") + 3);

        HttpResponse<String> evaluation = admin.get(result);
        assertEquals(200, evaluation.statusCode(), evaluation.body());
        assertTrue(evaluation.body().contains("<td>success</td><td>true"), evaluation.body());
        assertTrue(evaluation.body().contains("<td>userPrincipal</td><td>alice<"), evaluation.body());
        // recorded although no licence is set
        assertTrue(evaluation.body().contains("<td>licenseMissing</td><td>true"), evaluation.body());
        assertTrue(evaluation.body().contains("User found") && evaluation.body().contains("<a href=\"evaluate-test?run\">"), evaluation.body());
        // The evaluation page's own form is posted back twice: "evaluate" re-renders the page with
        // 200, and "saveSettings" saves and redirects.
        Map<String, String> evalForm = OpsPages.form(evaluation.body(), "evaluate-test");
        evalForm.put("evaluate", "Evaluate again");
        assertEquals(200, admin.post(provider + "/evaluate-test", evalForm).statusCode());
        evalForm.put("saveSettings", "Save settings");
        assertEquals(302, admin.post(provider + "/evaluate-test", evalForm).statusCode());

        // evaluating again with the e-mail NameID as user name finds no user; saving the choice stores it
        Map<String, String> nameId = Map.of("krb_token", SamlIdps.field(evaluation.body(), "krb_token"), "id", testId,
                "usernameAttribute", "NAME_ID", "userLookupAttribute", "USERNAME", "customUsernameAttributeName", "");
        // With NAME_ID as user name the userPrincipal cell is empty; the stored attribute is still
        // NAME because evaluating alone does not save.
        String again = admin.post(provider + "/evaluate-test", nameId).body();
        assertTrue(again.contains("<td>userPrincipal</td><td><"), again);
        assertEquals("NAME", SamlIdps.config(id).getUsernameAttribute().name());
        // Copied because Map.of gives an immutable map.
        Map<String, String> save = new java.util.HashMap<>(nameId);
        save.put("saveSettings", "1");
        save.put("selectedAttributeInfo", "nameid");
        assertEquals(302, admin.post(provider + "/evaluate-test", save).statusCode());
        // Only the save press stores NAME_ID and the chosen attribute info.
        assertEquals("NAME_ID", SamlIdps.config(id).getUsernameAttribute().name());
        assertEquals("nameid", SamlIdps.config(id).getSelectedUsernameAttributeInfo());

        String overview = admin.get(provider + "/test").body();
        assertTrue(overview.contains(testId), overview);
        // The delete carries the test overview's own token and the test id; afterwards the id is
        // gone from the list.
        HttpResponse<String> deleted = admin.post(provider + "/test",
                Map.of("krb_token", SamlIdps.field(overview, "krb_token"), "action", "delete", "testId", testId));
        assertEquals(302, deleted.statusCode());
        assertFalse(admin.get(provider + "/test").body().contains(testId));
    }

    @Test
    void aUsersTestIsRecordedWithoutSigningThemInAndMailedToTheNotificationAddresses() {
        Host.Client admin = Host.client().login("admin", "admin");
        String id = SamlIdps.addLauncherIdp(admin, new JSONObject());
        String tests = Host.PLUGIN + "/providers/" + id + "/test";
        // The notification address is stored and shown back as the field's value.
        admin.post(tests, Map.of("krb_token", SamlIdps.token(admin, tests), "action", "notification", "notificationEmails", "ops@example.com"));
        assertTrue(admin.get(tests).body().contains("value=\"ops@example.com\""));
        Host.Client bob = Host.client();
        // bob's test login only records his result; he does not get a host session.
        HttpResponse<String> recorded = SamlIdps.postForm(bob, SamlIdps.idpForm(bob, SamlIdps.sp(id, "login") + "?test", "bob"));
        String back = recorded.headers().firstValue("Location").orElse("");
        // bob is sent to the user-test page with ack=true and the new testID.
        assertTrue(back.contains(SamlIdps.sp(id, "usertest") + "?ack=true&testID="), back);
        // Status 400 or above from ping shows no session was created.
        assertTrue(bob.get("/rest/ksso/1.0/ping").statusCode() >= 400);
        assertTrue(bob.get(back).body().contains("ack"));
        // The test list is for admins, so bob is redirected away.
        assertEquals(302, bob.get(tests).statusCode());
        ByteArrayOutputStream outbox = new ByteArrayOutputStream();
        // The outbox is printed into a UTF-8 buffer, which is then searched for the mail's To
        // header.
        Host.get().outbox.printTo(new PrintStream(outbox, true, StandardCharsets.UTF_8));
        assertTrue(outbox.toString(StandardCharsets.UTF_8).contains("To: ops@example.com"), outbox.toString(StandardCharsets.UTF_8));
        // a forced test asks for the password again although bob is signed in at the identity provider
        SamlIdps.idpForm(bob, SamlIdps.sp(id, "login") + "?test&force", "bob");
    }
}
