/*
 * Reports when a single token expires, finding it either by the secret in the request's Basic Auth
 * header or by its id. Once the token is found it applies the same owner-or-system-administrator
 * rule as deletion. It then returns a JSON object with the id, description and expiry date, and,
 * when the remaining time is not negative, that time in milliseconds and in days.
 */
package org.obredor.atlaskerb.rest.resource.api.apitokens.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import io.vavr.control.Option;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.obredor.atlaskerb.apitokens.ApiTokenObject;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.apitokens.ApiTokenUtil;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetExpiryStatus {
    private static final Logger log = LoggerFactory.getLogger(GetExpiryStatus.class);

    /**
     * Get the expiry status of a token. Used by users themselves.
     */
    public static Response run(HttpServletRequest request,
                               String id,
                               UserKey userKey,
                               ApiTokenService apiTokenService,
                               UserManager userManager) {

        Option<String> maybeSecret = HttpUrlUtils.extractApiTokenFromBasicAuthHeader(request);
        // Repeats the caller's guard so this method rejects a request with neither a token nor an
        // id on its own, with wording that also mentions the id.
        if(!maybeSecret.isDefined() && id == null) {
            String message = "API Token or API token ID was not present in the request to check expiry status.";
            log.debug(message);
            return ResponseUtils.errorWithMessageInJson(
                    Response.Status.BAD_REQUEST,
                    "API Token or API token ID was not present in the request to check expiry status.");
        }

        // A token found by the header secret wins, and otherwise the id lookup is used. Because
        // the orElse argument is evaluated eagerly, findTokenById is called with id, possibly
        // null, even when the secret matches.
        Option<ApiTokenObject> maybeApiTokenObject = maybeSecret
                .flatMap(apiTokenService::findApiTokenObject)
                .orElse(Option.of(apiTokenService.findTokenById(id)));

        if(maybeApiTokenObject.isDefined()) {
            ApiTokenObject apiTokenObject = maybeApiTokenObject.get();
            // Unlike deletion, the 403 here carries no body, and the reason goes only to the warn
            // log.
            if (!apiTokenObject.getUserKey().equals(userKey.getStringValue())
                    && !userManager.isSystemAdmin(userKey)) {
                String errorMessage = "Forbidden: tried to check status on other user's API token";
                log.warn(errorMessage);
                return Response.status(Response.Status.FORBIDDEN).build();
            }

            long timeUntilExpiryMillis = ApiTokenUtil.Time.calculateTimeUntilExpiry(apiTokenObject);

            JSONObject json = new JSONObject();
            json.put("id", apiTokenObject.getID());
            json.put("apiTokenDescription", apiTokenObject.getAlias());
            json.put("expiresAt", ApiTokenUtil.Time
                    .getExpiryDateTime(apiTokenObject.getCreatedAt(), apiTokenObject.getValidFor()));

            // A negative time until expiry leaves out both remaining-time fields, so the client
            // gets only expiresAt.
            if(timeUntilExpiryMillis >= 0L) {
                json.put("timeUntilExpiryMillis", timeUntilExpiryMillis);
                json.put("timeUntilExpiryDays", ApiTokenUtil.Time.convertMillisToDays(timeUntilExpiryMillis));
            }

            return Response.ok(json.toString(4)).build();
        } else {
            String message = "Could not find API token in system to check expiry status";
            log.debug(message);
            return ResponseUtils.errorWithMessageInJson(
                    Response.Status.NOT_FOUND, "Could not find API token in system to check expiry status");
        }
    }
}
