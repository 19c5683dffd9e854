/*
 * Exposes two REST endpoints under "admin": one lists every stored API token as JSON and one
 * deletes a token by id, answering in plain text. Each handler does its work inside the wrap of
 * the result of ResponseUtils.sysadminOnly, built from the request and the injected UserManager.
 * It then hands off to GetTokensAdmin or DeleteTokenAdmin, which read and change tokens through
 * the shared ApiTokenService.
 */
package org.obredor.atlaskerb.rest.resource.api.apitokens.admin;

import com.atlassian.annotations.PublicApi;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;

import io.vavr.control.Try;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("admin")
@PublicApi
@SuppressWarnings("unused")
public class ApiTokensAdminResource {

    private final Logger log = LoggerFactory.getLogger(ApiTokensAdminResource.class);

    private final UserManager userManager;
    private final ApiTokenService apiTokenService;


    @Inject
    public ApiTokensAdminResource(@ComponentImport UserManager userManager, ApiTokenService apiTokenService) {
        this.userManager = userManager;
        this.apiTokenService = apiTokenService;
    }

    @Path("/tokens")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response doGet(@Context HttpServletRequest request) {
        // The user key passed to the lambda is ignored, because the listing is the same whoever
        // asks.
        return ResponseUtils.sysadminOnly(request, userManager)
                .wrap(_u -> GetTokensAdmin.run(apiTokenService, userManager));
    }



    @Path("/delete/{id}")
    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    public Response delete(@Context HttpServletRequest request,
                                     @PathParam("id") String id) {

        // The cast gives the lambda a Response result for wrap, and any exception thrown while
        // deleting is logged and answered with an empty 500 response.
        return ResponseUtils.sysadminOnly(request, userManager).wrap(userKey -> (Response) Try.of(() -> {
            // A missing id gets a 400 with a JSON error message, and no lookup is made.
            if(id != null) {
                return DeleteTokenAdmin.run(id, apiTokenService, userManager);
            } else {
                String errorMessage = "Cannot delete API Token without ID.";
                log.debug(errorMessage);
                return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST, errorMessage);
            }
        }).onFailure(e -> log.error("Encountered an exception while deleting API token.", e)).getOrElse(() -> Response.serverError().build()));
    }

}
