/*
 * Deletes a token by id on behalf of a user, and allows it only when the caller owns the token or
 * UserManager reports the caller as a system administrator. An unknown id gives 404 and someone
 * else's token gives 403 with a text message. A delete the service refuses gives 400, and a
 * successful one gives 200 with a confirmation naming the token's description and id.
 */
package org.obredor.atlaskerb.rest.resource.api.apitokens.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import io.vavr.control.Option;

import javax.ws.rs.core.Response;

import org.obredor.atlaskerb.apitokens.ApiTokenObject;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteToken {
    private static final Logger log = LoggerFactory.getLogger(DeleteToken.class);

    /**
     * Deletes an API token given the ID of that token. Used by users themselves or system administrators
     */
    public static Response run(String id, UserKey userKey, ApiTokenService apiTokenService, UserManager userManager) {

        Option<ApiTokenObject> maybeApiTokenObject = Option.of(apiTokenService.findTokenById(id));

        if(maybeApiTokenObject.isDefined()) {
            ApiTokenObject apiTokenObject = maybeApiTokenObject.get();
            // Ownership compares the token's stored user key string with the caller's key string,
            // and the admin lookup runs only when they differ.
            if (!apiTokenObject.getUserKey().equals(userKey.getStringValue())
                    && !userManager.isSystemAdmin(userKey)) {
                String forbiddenMessage = "Forbidden: tried to delete other user's API token";
                log.error(forbiddenMessage);
                return Response.status(Response.Status.FORBIDDEN).entity(forbiddenMessage).build();
            }

            String description = apiTokenObject.getAlias();
            // The token was found above, so this is just the service's own boolean result.
            boolean deleted =  maybeApiTokenObject.map(apiTokenService::delete).getOrElse(false);

            if(deleted) {
                return Response.ok("Successfully deleted API token " + description + " with ID " +
                        apiTokenObject.getID()).build();
            } else {
                String failedDeleteErrorMessage =
                        "Failed to delete API token " + description + " with id " + apiTokenObject.getID();
                log.warn(failedDeleteErrorMessage);
                return Response.status(Response.Status.BAD_REQUEST).entity(failedDeleteErrorMessage).build();
            }

        } else {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }
}
