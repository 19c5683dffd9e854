/*
 * Exercises SAML login against the identity provider built into the launcher. SamlIdps registers
 * the provider with the plugin, fetches the provider's form carrying a SAMLResponse for a user,
 * and posts that form to the service provider's login URL. The tests cover landing on the target
 * sent as RelayState, the replay and signature checks, just-in-time account creation and the
 * metadata document. The licence is switched on inside each test that needs it and off after every
 * test.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import hoststub.crowd.UserStore;
import testsupport.Host;

@DisplayName("Job 03: SAML login")
class Job03SamlLoginTest {

    @AfterEach
    void unlicense() {
        Host.licensed(false);
    }

    @Test
    void aliceSignsInThroughTheLauncherIdpAndTheResponseServesOnce() {
        Host.licensed(true);
        // An empty JSON object keeps the provider's default settings; the returned id names its
        // service-provider URLs.
        String id = SamlIdps.addLauncherIdp(Host.client().login("admin", "admin"), new JSONObject());
        Host.Client browser = Host.client();
        // Before signing in, the ping call is refused.
        assertTrue(browser.get("/rest/ksso/1.0/ping").statusCode() >= 400);

        // the target travels as RelayState through the identity provider and is where alice lands
        String form = SamlIdps.idpForm(browser, SamlIdps.sp(id, "login") + "?target=/browse/ABC-1", "alice");
        HttpResponse<String> consumed = SamlIdps.postForm(browser, form);
        assertEquals(302, consumed.statusCode(), consumed.body());
        assertTrue(consumed.headers().firstValue("Location").orElse("").endsWith("/browse/ABC-1"), consumed.headers().toString());

        assertEquals(200, browser.get("/rest/ksso/1.0/ping").statusCode());
        // signed in, but not an administrator
        assertEquals(401, browser.get(Host.PLUGIN + "/dashboard").statusCode());

        // Posting the same Response again from a new client is refused as a replay of its ID.
        HttpResponse<String> replay = SamlIdps.postForm(Host.client(), form);
        assertEquals(401, replay.statusCode());
        assertTrue(replay.body().contains("RESPONSE_ID_REPLAY"), replay.body());
    }

    @Test
    void spMetadataNamesTheLoginUrlAsEntityAndConsumer() {
        // The metadata gives the absolute login URL as both the entityID and the consumer
        // Location.
        String login = Host.get().baseUrl + SamlIdps.sp("meta1", "login");
        String metadata = Host.client().get(SamlIdps.sp("meta1", "metadata.xml")).body();
        assertTrue(metadata.contains("entityID=\"" + login + "\""), metadata);
        assertTrue(metadata.contains("Location=\"" + login + "\""), metadata);
        assertTrue(metadata.contains("X509Certificate>"), metadata);
        // A login URL with an unknown provider id answers 404.
        assertEquals(404, Host.client().get(SamlIdps.sp("nosuchidp", "login")).statusCode());
    }

    @Test
    void unknownUserIsCreatedJustInTimeWithItsDefaultGroups() throws Exception {
        Host.licensed(true);
        // CREATE lets the plugin create users it can't find, and default_groups lists the groups
        // they are added to.
        String id = SamlIdps.addLauncherIdp(Host.client().login("admin", "admin"), new JSONObject()
                .put("user_not_found_policy", "CREATE").put("default_groups", new JSONArray().put("jit-users")));
        UserStore users = Host.get().users;
        users.addGroup("jit-users");
        // dave exists only while the provider issues the Response and is removed before it is
        // posted, so the plugin finds no account and has to create one.
        users.addUser("dave", "Dave Jit", "dave@example.com", "dave");
        Host.Client browser = Host.client();
        String form = SamlIdps.idpForm(browser, SamlIdps.sp(id, "login"), "dave");
        users.removeUser(UserStore.INTERNAL_DIRECTORY_ID, "dave");
        assertEquals(null, users.resolveUser("dave"));

        HttpResponse<String> consumed = SamlIdps.postForm(browser, form);
        assertEquals(302, consumed.statusCode(), consumed.body());
        assertNotNull(users.resolveUser("dave"));
        // The created account is placed in the internal directory and added to jit-users.
        assertTrue(users.isUserMemberOfGroup(UserStore.INTERNAL_DIRECTORY_ID, "dave", "jit-users"));
        assertEquals(200, browser.get("/rest/ksso/1.0/ping").statusCode());
    }

    @Test
    void tamperedOrUnlicensedResponsesDoNotSignIn() {
        String id = SamlIdps.addLauncherIdp(Host.client().login("admin", "admin"), new JSONObject());
        Host.Client browser = Host.client();
        String form = SamlIdps.idpForm(browser, SamlIdps.sp(id, "login"), "bob");
        // Decodes the Response, swaps the subject bob for admin and re-encodes it, so the signed
        // content no longer matches its signature.
        String xml = new String(Base64.getDecoder().decode(SamlIdps.field(form, "SAMLResponse")), StandardCharsets.UTF_8);
        String forged = Base64.getEncoder().encodeToString(xml.replace(">bob<", ">admin<").getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> tampered = browser.post(SamlIdps.sp(id, "login"), Map.of("SAMLResponse", forged, "RelayState", ""));
        assertEquals(401, tampered.statusCode());
        assertTrue(tampered.body().contains("RESPONSE_SIGNATURE_FAILED_VALIDATION"), tampered.body());

        // The untouched form is still refused, because this test never licensed the host.
        HttpResponse<String> unlicensed = SamlIdps.postForm(browser, form);
        assertTrue(unlicensed.body().contains("license is not valid"), unlicensed.body());
        assertFalse(browser.get("/rest/ksso/1.0/ping").statusCode() == 200);
    }
}
