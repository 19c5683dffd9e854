/*
 * Replaces a user's API token with a new one that keeps the old alias and validity period, then
 * removes the old token. run takes the token value from the request or body through
 * Util.extractApiToken and looks it up in ApiTokenService. It checks that the token belongs to the
 * calling user, creates and stores the replacement, and deletes the original only after creation
 * succeeds. Results are 400 with no token value, 404 for an unknown token, 403 for another user's
 * token, 500 if creation fails, and 200 with the new token JSON.
 */
package org.obredor.atlaskerb.rest.resource.api.apitokens.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import io.vavr.control.Option;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.obredor.atlaskerb.apitokens.ApiTokenObject;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.rest.resource.api.apitokens.Util;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefreshToken {
    private final static Logger log = LoggerFactory.getLogger(RefreshToken.class);

    public static Response run(HttpServletRequest request, String body, UserKey userKey, ApiTokenService apiTokenService, UserManager userManager) {
        Option<String> maybeTokenValue = Util.extractApiToken(request, body);
        if (maybeTokenValue.isDefined()) {
            String tokenValue = maybeTokenValue.get();
            Option<ApiTokenObject> maybeApiTokenObject = apiTokenService.findApiTokenObject(tokenValue);
            if (maybeApiTokenObject.isDefined()) {
                ApiTokenObject apiTokenObject = maybeApiTokenObject.get();
                // The stored owner is a plain string, so it is compared with the key's string
                // value; a mismatch returns before any token is created or deleted.
                if (!apiTokenObject.getUserKey().equals(userKey.getStringValue())) {
                    log.error("Forbidden: tried to refresh other user's API token");
                    return Response.status(Response.Status.FORBIDDEN).build();
                }

                String description = apiTokenObject.getAlias();
                long validFor = apiTokenObject.getValidFor();
                // peek and map act only on a successful result, so a failed creation leaves the
                // old token in place and falls through to the 500 response.
                return apiTokenService.createAndPersistTokenJson(userKey, description, validFor)
                        .peek((json) -> apiTokenService.delete(apiTokenObject))
                        .peek((json) -> log.info("Successfully refreshed API token with description " + description))
                        .map(json -> Response.ok(json.toString(4), MediaType.APPLICATION_JSON_TYPE).build())
                        .peekLeft((error) -> {
                            log.error("Failed to create new API token on refresh: " + error);
                        })
                        .getOrElse(Response.status(Status.INTERNAL_SERVER_ERROR).entity("Could not create API token").build());

            } else {
                // Option.of absorbs a null profile, so the 404 message reads "<unknown>" instead
                // of failing.
                String username = Option.of(userManager.getUserProfile(userKey)).map(UserProfile::getUsername).getOrElse("<unknown>");
                String message = "Could not find API token in request for user " + username;
                log.warn(message);
                return ResponseUtils.errorWithMessageInJson(Status.NOT_FOUND, message);
            }
        } else {
            log.error("Could not find API token value in request.");
            return Response.status(Status.BAD_REQUEST).build();
        }
    }
}
