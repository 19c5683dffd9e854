/*
 * Lists the tokens owned by one user key as a bare JSON array, converting each one through
 * Util.apiTokenObjectToJson.
 */
package org.obredor.atlaskerb.rest.resource.api.apitokens.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import io.vavr.collection.List;
import io.vavr.control.Option;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.rest.resource.api.apitokens.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetTokensForUser {
    private static final Logger log = LoggerFactory.getLogger(GetTokensForUser.class);

    /**
     * Get all tokens belonging to the user with the given user key.
     */
    public static Response run(UserKey userKey, ApiTokenService apiTokenService, UserManager userManager) {
        // A null user key becomes a failed Try, which the final fallback logs and answers with a
        // 500 that has no body.
        return Option.of(userKey)
                .map(UserKey::getStringValue)
                .toTry()
                .mapTry(userKeyStr -> List.ofAll(apiTokenService.findTokensByUserKey(userKeyStr)))
                .mapTry(apiTokenObjects ->
                        apiTokenObjects.map(apiTokenObject -> Util.apiTokenObjectToJson(userManager, apiTokenObject))
                )
                .mapTry(jsonObjects -> {
                    // This wrapping object is built only for the debug log, and the response body
                    // is the bare array returned below, not an object with an "apiTokens" key.
                    JSONObject json = new JSONObject();
                    json.put("apiTokens", jsonObjects);

                    log.debug("Available API tokens for user {}: {}", userKey.getStringValue(), json.toString(4));

                    // This is the same round trip as the admin listing: the vavr list's text
                    // "[{...}, ...]" is parsed back into a JSONArray.
                    return new JSONArray(jsonObjects.toJavaList().toString());
                })
                .mapTry(json -> Response.ok(json.toString(4)).build())
                .onFailure(e -> log.error("Encountered an error while fetching tokens: ", e))
                .getOrElse(Response.serverError().build());
    }
}
