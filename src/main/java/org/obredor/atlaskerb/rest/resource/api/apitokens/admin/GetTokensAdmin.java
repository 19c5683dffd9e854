/*
 * Builds the administrator listing of every stored token as a JSON object whose "allApiTokens"
 * array holds one entry per token, each converted by Util.apiTokenObjectToJson.
 */
package org.obredor.atlaskerb.rest.resource.api.apitokens.admin;

import com.atlassian.sal.api.user.UserManager;

import io.vavr.collection.List;
import io.vavr.control.Try;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.rest.resource.api.apitokens.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetTokensAdmin {
    private static final Logger log = LoggerFactory.getLogger(GetTokensAdmin.class);

    /**
     * Get all tokens. Used by system administrators only.
     */
    public static Response run(ApiTokenService apiTokenService, UserManager userManager) {
        return Try.of(() -> List.ofAll(apiTokenService.findAllTokens()))
                    .mapTry(apiTokenObjects ->
                            apiTokenObjects.map(apiTokenObject -> Util.apiTokenObjectToJson(userManager, apiTokenObject))
                    )
                    .mapTry(jsonObjects -> {
                        JSONObject json = new JSONObject();
                        // The vavr list's toString joins the JSONObjects' own JSON text as
                        // "[{...}, {...}]", which JSONArray parses back, so no tokens gives "[]"
                        // and an empty array.
                        json.put("allApiTokens", new JSONArray(jsonObjects.toJavaList().toString()));

                        return json;
                    })
                    .mapTry(json -> Response.ok(json.toString(4)).build())
                    .onFailure(e -> log.error("Encountered an error while fetching tokens: ", e))
                    .getOrElse(Response.serverError().build());
    }
}
