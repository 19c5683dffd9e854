/*
 * Tests API tokens end to end: the before-each hook licenses the host, logs in the admin and
 * switches tokens on for all users through the admin page, and the after-each hook deletes every
 * token and restores the token settings. Tests create tokens over the REST API, through the user
 * page and directly through the service, then send them with OpsPages.withToken under a user name
 * to check who gets in. They cover refresh, admin listing and deletion, access URLs for non-REST
 * pages, ownership and admin-only checks, the user lifetime maximum, and expiry.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static jobs.OpsPages.first;
import static jobs.OpsPages.withToken;

import java.net.http.HttpResponse;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.apitokens.ApiTokenUtil;

import testsupport.Host;

@DisplayName("Job 13: API tokens")
class Job13ApiTokensTest {
    private static final String TOKENS = "/rest/ksso/1.0/user/tokens";
    private Host.Client admin;

    @BeforeEach
    void enableTokens() {
        Host.licensed(true);
        admin = Host.client().login("admin", "admin");
        // "setApiTokens" with "1" picks the form action on the main token page; the remaining
        // pairs switch tokens on and open them to every user.
        assertEquals(200, adminPost("api-tokens-main", "setApiTokens", "1", "apiTokens", "on", "apiTokenUserPermission", "ALL_USERS").statusCode());
    }

    @AfterEach
    void reset() {
        ApiTokenService tokens = Host.bean(ApiTokenService.class);
        // Deletes tokens made by any test, including the admin's and those added straight through
        // the service.
        tokens.findAllTokens().forEach(tokens::delete);
        KerbConfManager conf = Host.bean(KerbConfManager.class);
        conf.setApiTokensEnabled(false);
        conf.setApiTokenUserPermission(ApiTokenUtil.TokenUserPermission.NO_USERS);
        // "-1" clears the user lifetime maximum that the lifetime test sets to seven days.
        conf.setApiTokensUserMaxTimeRestriction("-1");
        // Removes the access URLs added by the user-page test, so that page is closed to tokens
        // again.
        conf.getApiTokenAccessUrls().forEach(conf::removeApiTokenAccessUrls);
        Host.licensed(false);
    }

    @Test
    void userCreatesRefreshesTokenThatLetsRequestsInAsTheUserAndAdminDeletesIt() {
        Host.Client alice = Host.client().login("alice", "alice");
        // A valid create answers 201 with JSON holding the secret under apiToken.
        HttpResponse<String> created = alice.send("POST", TOKENS, "application/json", "{\"description\":\"ci\",\"validForDays\":\"1\"}");
        assertEquals(201, created.statusCode(), created.body());
        String token = new JSONObject(created.body()).getString("apiToken");

        // withToken sends the token under the given user name; the same token sent as bob is
        // refused.
        HttpResponse<String> asAlice = withToken("alice", token, TOKENS);
        assertEquals(200, asAlice.statusCode(), asAlice.body());
        assertTrue(asAlice.body().contains("\"ci\"") && asAlice.body().contains("\"alice\""), asAlice.body());
        assertNotEquals(200, withToken("bob", token, TOKENS).statusCode(), "a token is only good for its own user");

        // Refresh takes the old secret and returns a new token in JSON; after it the old secret no
        // longer gets in.
        HttpResponse<String> refreshed = alice.send("PUT", "/rest/ksso/1.0/user/refresh", "application/json", "{\"apiToken\":\"" + token + "\"}");
        assertEquals(200, refreshed.statusCode(), refreshed.body());
        JSONObject fresh = new JSONObject(refreshed.body());
        assertNotEquals(200, withToken("alice", token, TOKENS).statusCode(), "the refreshed token is gone");
        assertEquals(200, withToken("alice", fresh.getString("apiToken"), TOKENS).statusCode());

        HttpResponse<String> all = admin.get("/rest/ksso/1.0/admin/tokens");
        assertEquals(200, all.statusCode());
        // The match depends on the listing's exact JSON layout, with a space after the colon.
        assertTrue(all.body().contains("\"username\": \"alice\""), all.body());
        // The id from the refresh response identifies the refreshed token for admin deletion.
        assertEquals(200, admin.send("DELETE", "/rest/ksso/1.0/admin/delete/" + fresh.getInt("id"), "application/json", "").statusCode());
        assertNotEquals(200, withToken("alice", fresh.getString("apiToken"), TOKENS).statusCode());
    }

    @Test
    void tokenFromUserPageOpensOnlyTheUrlsAllowedOnTheAccessPage() {
        Host.Client alice = Host.client().login("alice", "alice");
        String page = Host.PLUGIN + "/api-tokens-user";
        // Takes the first option of the validity select on the user page; the pattern allows
        // negative values.
        String validFor = first(alice.get(page).body(), "<option value=\"(-?\\d+)\"");
        HttpResponse<String> created = alice.post(page, Map.of("tokenName", "page", "validFor", validFor));
        assertEquals(200, created.statusCode());
        // The secret is scraped from the page text around the code element that shows it once.
        String token = first(created.body(), "shown once\\): <code>([^<]+)</code>");

        // A token call to a plugin page that is neither a REST path nor an access URL is
        // redirected with 302.
        assertEquals(302, withToken("alice", token, page).statusCode(), "not a REST path nor an access URL");
        assertEquals(200, adminPost("api-tokens-access", "addUrl", page).statusCode());
        HttpResponse<String> opened = withToken("alice", token, page);
        assertEquals(200, opened.statusCode());
        assertTrue(opened.body().contains("API tokens of alice"), opened.body());
        // The token id is scraped from the create response's delete form, then the list without
        // the "page" token is checked.
        HttpResponse<String> deleted = alice.post(page, Map.of("operation", "delete", "tokenId", first(created.body(), "name=\"tokenId\" value=\"(\\d+)\"")));
        assertTrue(!deleted.body().contains(">page<"), deleted.body());
        assertEquals(302, withToken("alice", token, page).statusCode());
    }

    @Test
    void ownershipAdminOnlyAndMaximumLifetimeAreEnforced() {
        Host.Client alice = Host.client().login("alice", "alice");
        JSONObject adminToken = new JSONObject(admin.send("POST", TOKENS, "application/json", "{\"description\":\"root\"}").body());
        // Alice may not delete the admin's token (403), may not read the admin listing (401), and
        // a non-JSON body is rejected with 400.
        assertEquals(403, alice.send("DELETE", "/rest/ksso/1.0/user/delete/" + adminToken.getInt("id"), "application/json", "").statusCode());
        assertEquals(401, alice.get("/rest/ksso/1.0/admin/tokens").statusCode());
        assertEquals(400, alice.send("POST", TOKENS, "application/json", "not json").statusCode());
        JSONObject defaulted = new JSONObject(alice.send("POST", TOKENS, "application/json", "{\"validForDays\":\"abc\"}").body());
        // validForDays comes back as a string in the create response.
        assertEquals("30", defaulted.getString("validForDays"), "an unparsable day count falls back to 30 days");
        assertEquals(200, withToken("alice", defaulted.getString("apiToken"), TOKENS).statusCode());

        // The maximum is in milliseconds: 7 × 86,400,000 = 604,800,000, seven days, so a 30-day
        // request is refused and a 7-day one accepted.
        adminPost("api-tokens-main", "userMaxValidFor", String.valueOf(7 * 86_400_000L));
        assertEquals(400, alice.send("POST", TOKENS, "application/json", "{\"validForDays\":\"30\"}").statusCode());
        assertEquals(201, alice.send("POST", TOKENS, "application/json", "{\"validForDays\":\"7\"}").statusCode());
        assertEquals(400, alice.send("POST", TOKENS, "application/json", "{\"isValidForever\":true}").statusCode(), "a never-expiring token exceeds the maximum");
        assertEquals(201, admin.send("POST", TOKENS, "application/json", "{\"validForDays\":\"30\"}").statusCode(), "admins are not bound by it");
    }

    @Test
    void expiredTokenIsRefusedWith401() throws Exception {
        String bobKey = OpsPages.userKey("bob");
        ApiTokenService service = Host.bean(ApiTokenService.class);
        // addToken takes a lifetime in milliseconds; 1 ms followed by a 20 ms sleep leaves the
        // token expired, while 86,400,000 is one day.
        String expired = service.addToken(bobKey, "short", 1);
        Thread.sleep(20);
        assertEquals(401, withToken("bob", expired, TOKENS).statusCode());

        String valid = service.addToken(bobKey, "long", 86_400_000L);
        assertEquals(200, withToken("bob", valid, TOKENS).statusCode());
    }

    private HttpResponse<String> adminPost(String page, String... nameValues) {
        // Uses the admin client logged in by the before-each hook.
        return OpsPages.adminPost(admin, page, nameValues);
    }
}
