package org.obredor.atlaskerb.rest.resource.api.apitokens.user;

import com.atlassian.sal.api.user.UserKey;

import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Response;

import org.joda.time.LocalDateTime;
import org.json.JSONObject;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.apitokens.ApiTokenUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a token owned by the calling user from optional JSON fields.
 */
public class CreateToken {
    private static final Logger log = LoggerFactory.getLogger(CreateToken.class);

    /**
     * Create a new API token based on the given input. Only users can do this.
     *
     * @param json json to parse
     * @param remoteUserKey user making the request
     * @param apiTokenService api token service
     * @return json representing an API token if successful, a bad request response otherwise
     */
    public static Response run(JSONObject json,
                               UserKey remoteUserKey,
                               ApiTokenService apiTokenService) {
        // Without a description the default embeds the local creation time, so two defaulted
        // tokens differ.
        String description = json.optString("description", "api_token_" + LocalDateTime.now());
        String validForDays = json.optString("validForDays", "30");
        boolean validForever = json.optBoolean("isValidForever", false);

        // -1 marks a token that never expires; an unparsable day count falls back to 30 days.
        Long validFor = ApiTokenUtil.Time.convertDaysToMillis(validForDays)
                .map(milliseconds -> {
                    if (validForever) {
                        return -1L;
                    } else {
                        return milliseconds;
                    }
                })
                .getOrElse(validForever ? -1L : TimeUnit.DAYS.toMillis(30));

        // A Left from the service is only logged; the client gets an empty 400.
        return apiTokenService
                .createAndPersistTokenJson(remoteUserKey, description, validFor)
                .map(tokenJson -> Response.status(Response.Status.CREATED).entity(tokenJson.toString(4)).build())
                .peekLeft(errorMessage -> log.error("Failed to create API token: " + errorMessage))
                .getOrElse(Response.status(Response.Status.BAD_REQUEST).build());
    }
}
