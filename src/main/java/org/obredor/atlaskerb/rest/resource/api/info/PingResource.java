/*
 * Answers GET ping with a JSON body holding "pong" and the current time, indented four spaces. The
 * body is built inside the callback given to ResponseUtils.user(...).wrap, which passes in the
 * user, though the callback does not use it.
 */
package org.obredor.atlaskerb.rest.resource.api.info;

import com.atlassian.annotations.PublicApi;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;

import java.time.ZonedDateTime;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.obredor.atlaskerb.rest.util.ResponseUtils;

@Path("ping")
@PublicApi
public class PingResource {
    UserManager userManager;

    @Inject
    public PingResource(@ComponentImport UserManager userManager) {
        this.userManager = userManager;
    }

    @Path("/")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response doGet(@Context HttpServletRequest request) {
        return ResponseUtils.user(request, userManager)
                .wrap(user -> {

                    JSONObject json = new JSONObject();
                    // The clock is read once, so "timestamp" (epoch milliseconds) and "datetime"
                    // (the zoned date-time text) describe the same instant.
                    ZonedDateTime currentTime = ZonedDateTime.now();

                    json.put("response", "pong");
                    json.put("timestamp", currentTime.toInstant().toEpochMilli());
                    json.put("datetime", currentTime.toString());
                    return Response.ok(json.toString(4)).build();
                });
    }

}
