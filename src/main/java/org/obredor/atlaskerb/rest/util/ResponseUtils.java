/*
 * Builds JAX-RS responses for the plugin's REST handlers. The sysadminOnly and user factories
 * return a ResponseWrapper whose wrap call resolves the remote user, applies the access rule, and
 * then runs the caller's block. The request-based variants read the user from the servlet request
 * and answer 400 when no key is found. The request-less sysadminOnly asks the user manager for the
 * current user and answers 401 to anyone who is not a system admin. json and
 * errorWithMessageInJson write their bodies with four-space indentation.
 */
package org.obredor.atlaskerb.rest.util;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.obtetro.jsonmapping.JsonMapping;

import io.vavr.Tuple;
import io.vavr.Tuple0;
import io.vavr.control.Option;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for building REST responses. Request handlers are wrapped
 * with an access check and a try-catch that turns any error into a
 * server error response.
 */
public class ResponseUtils {

    private final static Logger log = LoggerFactory.getLogger(ResponseUtils.class);

    public static Response ok() {
        return Response.ok().build();
    }

    /**
     * Wraps a task that only the System admin is allowed to perform.
     * @param request The original request.
     * @param salUserManager Responsible for fetching user status
     * @return 401 or 400 error responses on failure.
     */
    public static ResponseWrapper<UserKey> sysadminOnly(HttpServletRequest request, UserManager salUserManager) {
        // The user lookup and the access check run each time wrap is called, not when the wrapper
        // is built.
        return block -> {
            final UserKey userKey = salUserManager.getRemoteUserKey(request);
            if (userKey != null) {
                if (salUserManager.isSystemAdmin(userKey)) {
                    try {
                        return block.apply(userKey);
                    } catch (Throwable t) {
                        log.error("Encountered an error in KSSO admin Rest API", t);
                        return Response.serverError().build();
                    }
                } else {
                    return Response.status(401).entity("Unauthorized. System admin only.").build();
                }
            } else {
                log.error("Remote user key on admin not found.");
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
        };
    }

    /**
     * Wraps a task that only the System admin is allowed to perform.
     * @param salUserManager Responsible for fetching user status
     * @return 401 on failure.
     */
    public static ResponseWrapper<Tuple0> sysadminOnly(UserManager salUserManager) {
        return block -> {
            // This variant has no 400 branch. The key goes straight to isSystemAdmin, and its
            // answer alone picks between running the block and returning 401.
            UserKey u = salUserManager.getRemoteUserKey();
            if (salUserManager.isSystemAdmin(u)) {
                try {
                    return block.apply(Tuple.empty());
                } catch (Throwable t) {
                    log.error("Encountered an error in KSSO admin REST API", t);
                    return Response.serverError().build();
                }
            }
            else {
                // Option.of turns a missing profile into the placeholder name, so the debug line
                // can still be written when the user cannot be resolved.
                String username = Option.of(salUserManager.getUserProfile(u))
                        .map(UserProfile::getUsername)
                        .getOrElse("<unknown user>");
                log.debug("Admin only request to KSSO admin REST API unauthorized. Requested by " + username);
                return Response.status(401).build();
            }
        };
    }

    public static ResponseWrapper<UserKey> user(HttpServletRequest request, UserManager salUserManager) {
        return block -> {
            final UserKey userKey = salUserManager.getRemoteUserKey(request);
            if (userKey != null) {
                try {
                    return block.apply(userKey);
                } catch (Throwable t) {
                    log.error("Encountered an error during request to KSSO API: ", t);
                    return Response.serverError().build();
                }
            } else {
                log.error("Remote user key not found.");
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
        };
    }

    /**
     * Serialization returns a Try. On failure the error is logged and a 500 is returned. The
     * fallback response is built as an argument, so it is created even when serialization
     * succeeds.
     */
    public static Response json(Object o) {
        return JsonMapping.Write.objectAsJson(o)
                .map(json -> Response.ok(json.toString(4), MediaType.APPLICATION_JSON_TYPE).build())
                .onFailure(t -> log.error("Failed to build JSON: ", t))
                .getOrElse(Response.serverError().build());
    }

    /**
     * Wraps the message as a JSON object with a single error field. For example, BAD_REQUEST with
     * the message x yields status 400 and that object printed with four-space indentation.
     */
    public static Response errorWithMessageInJson(Response.Status httpResponseType, String errorMessage) {
        JSONObject error = new JSONObject();
        error.put("error", errorMessage);
        return Response.status(httpResponseType).entity(error.toString(4)).build();
    }

}
