/*
 * Tests restricting REST endpoints to API tokens through the rest-api-access admin page, posted by
 * a helper that requires a 200 answer. The first test shows a restricted endpoint refusing outside
 * session calls, passing same-origin calls and tokens, then under lockdown passing only tokens;
 * another shows how paths are reduced and refused as duplicates; the last checks the lockdown
 * warning. The after-each hook deletes every stored endpoint and token and switches restriction,
 * lockdown and tokens off.
 */
package jobs;

import static jobs.OpsPages.withToken;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.apitokens.ApiTokenUtil;
import org.obredor.atlaskerb.restapi.access.RestrictAPIEndpoint;
import org.obredor.atlaskerb.restapi.access.TokenEndpointService;
import org.obredor.atlaskerb.restapi.access.TokenEndpointServiceImpl;

import testsupport.Host;

@DisplayName("Job 14: REST API restrictions")
class Job14RestApiRestrictionsTest {
    private static final String PING = "/rest/ksso/1.0/ping";
    /**
     * The field initializer logs the admin in each time a test instance is built.
     */
    private final Host.Client admin = Host.client().login("admin", "admin");

    @AfterEach
    void reset() {
        TokenEndpointService endpoints = Host.bean(TokenEndpointService.class);
        endpoints.findAllRestApiTokenEndpoints().forEach(endpoints::deleteRestApiTokenEndpoint);
        KerbConfManager conf = Host.bean(KerbConfManager.class);
        // Both flags go off: token-only restriction and complete lockdown.
        conf.setRestApiRestrictedToApiTokens(false, false);
        conf.setApiTokensEnabled(false);
        Host.bean(KerbConfManager.class).setApiTokenUserPermission(ApiTokenUtil.TokenUserPermission.NO_USERS);
        ApiTokenService tokens = Host.bean(ApiTokenService.class);
        tokens.findAllTokens().forEach(tokens::delete);
        Host.licensed(false);
    }

    @Test
    void restrictedEndpointTakesOnlyApiTokensFromOutsideAndNothingElseUnderLockdown() {
        Host.licensed(true);
        Host.bean(KerbConfManager.class).setApiTokensEnabled(true);
        Host.bean(KerbConfManager.class).setApiTokenUserPermission(ApiTokenUtil.TokenUserPermission.ALL_USERS);
        // The token is added through the service for alice with a one-day lifetime, bypassing the
        // REST create call.
        String token = Host.bean(ApiTokenService.class).addToken(OpsPages.userKey("alice"), "ci", 86_400_000L);
        Host.Client alice = Host.client().login("alice", "alice");
        // The base URL serves both as the Origin header marking calls from the host's own pages
        // and as the prefix of full URLs posted to the page.
        String origin = Host.get().baseUrl;

        post("setRestriction", "1", "isRestApiRestrictedToTokens", "on");
        // A full URL with a trailing slash is accepted and listed as base URL plus the ping path
        // without the slash, followed by a space.
        HttpResponse<String> page = post("addRestUrl", origin + "/rest/ksso/1.0/ping/");
        assertTrue(page.body().contains("<li>" + origin + PING + " "), page.body());

        assertEquals(403, alice.get(PING).statusCode(), "an outside call with a session is refused");
        assertEquals(200, alice.get(PING, "Origin", origin).statusCode(), "a call from the host's own pages passes");
        assertEquals(200, withToken("alice", token, PING).statusCode());
        assertEquals(200, alice.get("/rest/ksso/1.0/user/tokens").statusCode(), "other endpoints are not restricted");

        // Adding isRestApiCompleteLockdown refuses even same-origin session calls, while tokens
        // still pass.
        post("setRestriction", "1", "isRestApiRestrictedToTokens", "on", "isRestApiCompleteLockdown", "on");
        assertEquals(403, alice.get(PING, "Origin", origin).statusCode());
        assertEquals(200, withToken("alice", token, PING).statusCode());

        // The id comes from the remove button on the page returned by the earlier add.
        String id = OpsPages.first(page.body(), "name=\"removeRestUrl\" value=\"(\\d+)\"");
        post("removeRestUrl", id);
        // With the endpoint removed, a plain session call passes again although the restriction
        // flags are still on.
        assertEquals(200, alice.get(PING).statusCode());
    }

    @Test
    void pathsAreReducedBelowTheRestRootAndStoredOnce() {
        TokenEndpointService endpoints = Host.bean(TokenEndpointService.class);
        // All three forms reduce to the same path below /rest: the prefix, the base URL and a
        // trailing slash are stripped and a leading slash is added.
        assertEquals("/api/2", endpoints.sanitizeRelativePath("/rest/api/2/").get());
        assertEquals("/api/2", endpoints.sanitizeRelativePath(Host.get().baseUrl + "/rest/api/2").get());
        assertEquals("/api/2", endpoints.sanitizeRelativePath("api/2").get());

        RestrictAPIEndpoint stored = endpoints.addRestApiTokenEndpoint("/api/2").get();
        // The stored entry puts /rest back for the internal path and prefixes the base URL for the
        // complete URL.
        assertEquals("/rest/api/2", stored.getInternalPathRest());
        assertEquals(Host.get().baseUrl + "/rest/api/2", stored.getCompleteUrl());
        // The same path written another way reduces to the stored one, so the add fails with the
        // duplicate exception on its left side and the count stays at one.
        assertTrue(endpoints.addRestApiTokenEndpoint("/rest/api/2/").getLeft() instanceof TokenEndpointServiceImpl.DuplicateEntryException);
        assertEquals(1, endpoints.findAllRestApiTokenEndpoints().size());

        assertTrue(post("addRestUrl", "/rest/api/2").body().contains("Duplicate entry"));
    }

    @Test
    void pageWarnsWhenLockdownClosesTheWholeApi() {
        post("addRestUrl", "/rest/api");
        // With lockdown off, restricting /rest/api raises no warning.
        assertTrue(!post("setRestriction", "1", "isRestApiRestrictedToTokens", "on").body().contains("<td>warningClosedDownEntireApi</td><td>true"));
        HttpResponse<String> page = post("setRestriction", "1", "isRestApiRestrictedToTokens", "on", "isRestApiCompleteLockdown", "on");
        assertTrue(page.body().contains("<td>warningClosedDownEntireApi</td><td>true"), page.body());
        // Bob's session call under /rest/api/2 is refused with 403.
        assertEquals(403, Host.client().login("bob", "bob").get("/rest/api/2/issue").statusCode(), "refused before reaching the host");
    }

    private HttpResponse<String> post(String... nameValues) {
        // The first name/value pair is the form action, such as "addRestUrl" or "setRestriction".
        HttpResponse<String> response = OpsPages.adminPost(admin, "rest-api-access", nameValues);
        assertEquals(200, response.statusCode(), response.body());
        return response;
    }
}
