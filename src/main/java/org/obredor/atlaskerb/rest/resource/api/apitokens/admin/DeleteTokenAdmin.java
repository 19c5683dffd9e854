/*
 * Deletes any token by id for an administrator request without comparing the token's owner to the
 * caller, and reports the outcome as plain text. It looks the token up in ApiTokenService and
 * resolves the owner's username for the message before asking the service to delete. An unknown id
 * gives 404, a delete the service refuses gives 400, and a successful one gives 200.
 */
package org.obredor.atlaskerb.rest.resource.api.apitokens.admin;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import io.vavr.control.Option;
import io.vavr.control.Try;

import javax.ws.rs.core.Response;

import org.obredor.atlaskerb.apitokens.ApiTokenObject;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteTokenAdmin {
    private static final Logger log = LoggerFactory.getLogger(DeleteTokenAdmin.class);

    /**
     * Deletes any token given the ID of that token. Used by system administrators only.
     */
    public static Response run(String id, ApiTokenService apiTokenService, UserManager userManager) {

        Option<ApiTokenObject> maybeApiTokenObject = Option.of(apiTokenService.findTokenById(id));

        if(maybeApiTokenObject.isDefined()) {
            ApiTokenObject apiTokenObject = maybeApiTokenObject.get();
            String description = apiTokenObject.getAlias();
            // Falls back to "<unknown user>" when the token has no user key or UserManager returns
            // no profile, so the message can always be built.
            String tokenUserName = Option.of(apiTokenObject.getUserKey())
                            .map(UserKey::new)
                            .flatMap(tokenUserKey -> Option.of(userManager.getUserProfile(tokenUserKey)))
                            .map(UserProfile::getUsername).getOrElse("<unknown user>");
            // The Option is known to be defined here, so this is just the service's boolean
            // result, and false becomes a 400.
            boolean deleted =  maybeApiTokenObject.map(apiTokenService::delete).getOrElse(false);

            if(deleted) {
                return Response.ok("Successfully deleted API token " + description + " with ID " +
                        apiTokenObject.getID() + " of user " + tokenUserName).build();
            } else {
                String failedDeleteErrorMessage =
                        "Failed to delete API token " + description + " with ID " + apiTokenObject.getID() +
                                " of user " + tokenUserName;
                log.warn(failedDeleteErrorMessage);
                return Response.status(Response.Status.BAD_REQUEST).entity(failedDeleteErrorMessage).build();
            }

        } else {
            // Parsing the id only picks the debug text, so a numeric id such as "42" is echoed and
            // anything else logs a generic line, while the response is 404 either way.
            Try.of(() -> Integer.parseInt(id))
                    .onSuccess(idInt -> log.debug("Could not find token with id " + idInt + " to delete. "))
                    .onFailure(_t -> log.debug("Could not find token."));
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }
}
