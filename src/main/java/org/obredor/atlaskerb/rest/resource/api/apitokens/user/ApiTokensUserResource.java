/*
 * Exposes the per-user token endpoints under "user", which list, create, refresh, check expiry and
 * delete tokens. Every handler runs inside the wrap of the result of ResponseUtils.user, whose
 * lambda receives the caller's user key. Each then delegates to a matching helper class that talks
 * to ApiTokenService. All handlers except doGet wrap their work in a vavr Try, so a thrown
 * exception is logged and mapped to an error response instead of leaving the method.
 */
package org.obredor.atlaskerb.rest.resource.api.apitokens.user;

import com.atlassian.annotations.PublicApi;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.obtetro.jsonmapping.JsonMapping;

import io.vavr.control.Option;
import io.vavr.control.Try;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("user")
@PublicApi
@SuppressWarnings("unused")
public class ApiTokensUserResource {

    private final Logger log = LoggerFactory.getLogger(ApiTokensUserResource.class);

    private final UserManager userManager;
    private final ApiTokenService apiTokenService;


    @Inject
    public ApiTokensUserResource(@ComponentImport UserManager userManager, ApiTokenService apiTokenService) {
        this.userManager = userManager;
        this.apiTokenService = apiTokenService;
    }

    @Path("/tokens")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response doGet(@Context HttpServletRequest request) {
        // The caller's own key picks whose tokens are listed, and the response is a bare JSON
        // array.
        return ResponseUtils.user(request, userManager).wrap(userKey -> GetTokensForUser.run(userKey, apiTokenService, userManager));
    }


    /**
     * The body must be a JSON object, and CreateToken reads its "description", "validForDays" and
     * "isValidForever" keys, using defaults where they are absent.
     */
    @Path("/tokens")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)

    public Response doPost(@Context HttpServletRequest request, String body) {

        return ResponseUtils.user(request, userManager).wrap(userKey -> {

            // A null or blank body becomes a failed Try before any parsing, so it takes the same
            // 400 path as malformed JSON.
            Try<JSONObject> maybeJson =
                    Option.of(body)
                            .filter(StringUtils::isNotBlank)
                            .toTry()
                            .flatMap(JsonMapping.Write::stringAsJson)
                            .onFailure(throwable -> log.error("Unable to build JSON from request: ", throwable));

            // The 400 message includes the exception's message text, so parser detail reaches the
            // client.
            if(maybeJson.isFailure()) {
                return ResponseUtils.errorWithMessageInJson(
                        Response.Status.BAD_REQUEST, "Invalid JSON: " + maybeJson.getCause().getMessage());
            } else {
                // If CreateToken throws, the client gets a 500 with a JSON error message, while an
                // error the service reports comes back from CreateToken as a 400 and never reaches
                // this fallback.
                return maybeJson
                        .mapTry(json -> CreateToken.run(json, userKey, apiTokenService))
                        .onFailure(throwable -> log.error("Failed to create API token: ", throwable))
                        .getOrElse(
                                ResponseUtils.errorWithMessageInJson(
                                        Response.Status.INTERNAL_SERVER_ERROR, "Encountered an error while " +
                                                "creating API token.")
                        );
            }
        });
    }

    @Path("/refresh")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response refresh(@Context HttpServletRequest request, String body) {

            // RefreshToken receives both the request and the raw body, and any exception it throws
            // becomes an empty 500.
            return ResponseUtils.user(request, userManager).wrap(userKey -> Try.of(() -> RefreshToken
                    .run(request, body, userKey, apiTokenService, userManager))
                    .onFailure(e -> log.error("Experienced a failure during refresh of API token: ", e))
                    .getOrElse(Response.status(Response.Status.INTERNAL_SERVER_ERROR).build()));
    }

    @Path("/expiry/status")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response status(@Context HttpServletRequest request, @QueryParam("id") String id) {
        return ResponseUtils.user(request, userManager).wrap(userKey -> Try.of(() -> {
            // With neither a token in the Basic Auth header nor an "id" query parameter, the
            // request is rejected here with 400 before GetExpiryStatus runs, and either one alone
            // is enough to continue.
            Option<String> maybeSecret = HttpUrlUtils.extractApiTokenFromBasicAuthHeader(request);
            if(!maybeSecret.isDefined() && id == null) {
                String message = "API Token was not present in Basic Auth header to check expiry status.";
                log.debug(message);
                return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST, message);
            }
            return GetExpiryStatus.run(request, id, userKey, apiTokenService, userManager);
        })
                .onFailure(t -> log.error("Encountered an error while checking token expiry status:  ", t))
                .getOrElse(() -> Response.serverError().build()));
    }


    @Path("/delete/{id}")
    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    public Response delete(@Context HttpServletRequest request,
                                     @PathParam("id") String id) {

        // DeleteToken decides whether the caller may delete this id, and any exception becomes an
        // empty 500.
        return ResponseUtils.user(request, userManager).wrap(userKey -> Try.of(() -> {
            if(id != null) {
                return DeleteToken.run(id, userKey, apiTokenService, userManager);
            } else {
                String errorMessage = "Cannot delete API Token without id.";
                log.debug(errorMessage);
                return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST, errorMessage);
            }
        }).onFailure(e -> log.error("Encountered an exception while deleting API token. ", e))
                .getOrElse(Response.serverError().build()));
    }

}
