/*
 * Serves SCIM HTTP requests end to end. Each call is timed, parsed into a ScimRequest, paired with
 * the tenant's ScimServerSpi supplied by a subclass, checked for authentication, and dispatched
 * through a route tree built once in the constructor. The tree's levels pick the SCIM version, the
 * resource and the HTTP method before a V1 or V2 service handler runs. Tenant lookup failures,
 * authentication failures and handler exceptions all become SCIM error responses, which go to the
 * registered event listeners before being written. A malformed path ends early with a version 2
 * error, and I/O errors are logged and rethrown to the container.
 */
package com.valvotra.scim;

import static com.valvotra.scim.HttpMethod.DELETE;
import static com.valvotra.scim.HttpMethod.GET;
import static com.valvotra.scim.HttpMethod.PATCH;
import static com.valvotra.scim.HttpMethod.POST;
import static com.valvotra.scim.HttpMethod.PUT;
import static com.valvotra.scim.ScimErrorType.INVALID_PATH;
import static com.valvotra.scim.ScimResponseCode.BAD_REQUEST;
import static com.valvotra.scim.ScimResponseCode.INTERNAL_SERVER_ERROR;
import static com.valvotra.scim.ScimResponseCode.NOT_FOUND;
import static com.valvotra.scim.ScimResponseCode.UNAUTHORIZED;
import static com.valvotra.scim.schema.marshaller.ScimResponseMarshallerFactory.errorMarshaller;
import static com.valvotra.scim.web.ScimRouteBuilder.defineRoute;

import com.valvotra.scim.schema.marshaller.ScimErrorMarshaller;
import com.valvotra.scim.schema.validation.ValidationError;
import com.valvotra.scim.service.ScimRequestHandler;
import com.valvotra.scim.service.ScimServiceV1;
import com.valvotra.scim.service.ScimServiceV2;
import com.valvotra.scim.spi.ScimServerSpi;
import com.valvotra.scim.web.ScimRoute;

import io.prometheus.client.Histogram;
import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Try;

import java.io.IOException;
import java.util.function.Predicate;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete subclasses supply tenant resolution through getScimServerSpi; the route tree and the
 * request pipeline are defined here.
 */
public abstract class ScimServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(ScimServlet.class);
    /**
     * True only when the id segment is exactly ".search", as in POST
     * /app/scim/acme/v2/Users/.search. A request without an id segment gives an empty Option and
     * therefore false.
     */
    public static final Predicate<ScimRequestContext> SCIM_V2_SEARCH_PREDICATE = ctx ->
            ctx.getScimRequest().getResourceId().map(id -> StringUtils.equals(".search", id)).getOrElse(false);
    /**
     * True for any non-blank id segment, ".search" included. It separates item operations such as
     * GET /v2/Users/42 from collection operations such as GET /v2/Users.
     */
    public static final Predicate<ScimRequestContext> SCIM_KNOWN_RESOURCE_ID_PREDICATE = ctx ->
            ctx.getScimRequest().getResourceId().map(StringUtils::isNotBlank).getOrElse(false);

    /**
     * Subclasses must implement this method to return a ScimServerSpi for the tenant
     * corresponding to the requested tenantId, or a Left string for a resolution error.
     *
     * @param tenantId the tenant identifier resolved from the request URI
     * @return a ScimServerSpi for the tenant, or a Left error string
     */
    protected abstract Either<String, ScimServerSpi> getScimServerSpi(String tenantId);

    /**
     * Builds a 501 response in the error format of the request's SCIM version, for endpoints that
     * are routed but have no implementation.
     */
    public final ScimRequestHandler notImplementedHandler = ctx ->
            errorMarshaller(ctx.getScimRequest().getScimVersion())
                    .errorResponse(ScimResponseCode.NOT_IMPLEMENTED, "Endpoint not implemented");

    /**
     * Builds a 405 response in the same version-specific format. It is used for writes to
     * read-only metadata resources such as Schemas.
     */
    public final ScimRequestHandler notAllowedHandler = ctx ->
            errorMarshaller(ctx.getScimRequest().getScimVersion())
                    .errorResponse(ScimResponseCode.METHOD_NOT_ALLOWED, "Operation not allowed for this resource");

    /**
     * Overriding service instead of the per-method doGet/doPost hooks sends every HTTP method,
     * PATCH included, through the same parse-and-route path.
     */
    @Override
    public void service(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
        Histogram.Timer timer = ScimLib.Metrics.serviceLatency.startTimer();
        try {
            doService(servletRequest, servletResponse);
        } finally {
            // Recorded in finally so that requests ending in an exception still count toward the
            // latency histogram.
            timer.observeDuration();
        }
    }

    private void doService(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
        try {
            ScimRequestReader reader = new ScimRequestReader(servletRequest);
            ScimResponseWriter writer = new ScimResponseWriter(servletResponse);
            // Throws IOException when the declared body length exceeds the 4 MiB limit or the body
            // cannot be read. That case is handled by the IOException clause below.
            Either<String, ScimRequest> maybeRequest = reader.parseRequest();
            // The path was too short to yield a version, so the 400 uses the version 2 error
            // format. The Left message is not sent, and listeners are not notified in this case.
            if (maybeRequest.isLeft()) {
                ScimResponse errorResponse = errorMarshaller(ScimVersion.V2_0).errorResponse(BAD_REQUEST,
                        List.of(new ValidationError(INVALID_PATH, "Invalid SCIM request")));
                writer.write(errorResponse);
                return;
            }
            ScimRequest req = maybeRequest.get();
            ScimVersion version = req.getScimVersion();
            // Every error below is rendered with this marshaller, so a v1 request gets v1-style
            // errors.
            ScimErrorMarshaller errorMarshaller = errorMarshaller(version);

            // The first fold turns a tenant lookup Left into a 404 carrying its reason, and turns
            // a Right into the route result. Both sides run inside Try, so an exception from the
            // marshaller, the SPI or a handler becomes a Failure. The second fold maps that
            // Failure to a 500.
            ScimResponse scimResponse = getScimServerSpi(req.getTenantId())
                    .map(spi -> new ScimRequestContext(req, spi))
                    .fold(
                            notFoundReason -> Try.of(() -> errorMarshaller.errorResponse(NOT_FOUND, notFoundReason)),
                            ctx -> Try.of(() -> {
                                // Authentication is checked by the tenant's SPI against the raw
                                // servlet request before routing, so unauthenticated callers never
                                // reach a handler.
                                if (!ctx.getSpi().isAuthenticated(servletRequest)) {
                                    return errorMarshaller.errorResponse(UNAUTHORIZED, "Not authorized for this operation");
                                }
                                return router.handle(ctx);
                            })
                    )
                    .fold(
                            throwable -> {
                                // The exception message and stack trace go only to the log; the
                                // client receives a generic 500 body.
                                log.error("Uncaught exception from handler function/service: {}", throwable.getMessage(), throwable);
                                return errorMarshaller.errorResponse(INTERNAL_SERVER_ERROR, "Internal server error");
                            },
                            resp -> resp
                    );
            // Listeners see the final response before it is written. An exception thrown by a
            // listener skips the write and falls into the generic catch below.
            ScimLib.dispatcher().notifyResponse(req, scimResponse);
            writer.write(scimResponse);
        } catch (IOException e) {
            // Logged at debug level only and rethrown, leaving the container to decide how to
            // answer, for example when the body exceeds the payload limit.
            log.debug("IOException handling SCIM request", e);
            throw e;
        } catch (Exception e) {
            // Reached for runtime exceptions outside the Try blocks, such as one from a listener
            // or the writer. The reply is plain text, not a SCIM error document.
            log.error("Unexpected error", e);
            servletResponse.setStatus(500);
            servletResponse.getWriter().println("Unexpected error");
        }
    }

    /**
     * Built once per servlet instance in the constructor and shared by all requests that instance
     * serves.
     */
    private final ScimRoute router;

    /**
     * One V1 and one V2 service instance back all handlers of this servlet; their methods are
     * bound into the route tree as handler references.
     */
    public ScimServlet() {
        ScimServiceV1 scimServiceV1 = new ScimServiceV1();
        ScimServiceV2 scimServiceV2 = new ScimServiceV2();

        // The tree nests version nodes that set the SCIM version, resource nodes that set the
        // resource, and leaves keyed by HTTP method, some narrowed by a predicate on the id
        // segment. In v1, Users PUT, PATCH and DELETE and Groups PUT and PATCH require a known id,
        // while Groups DELETE does not. In v2, only the GET-by-id leaves use that id predicate.
        // The .search, Bulk and Me leaves and v1 Groups PATCH answer 501, and POST to Schemas,
        // ResourceTypes and ServiceProviderConfig answers 405. The v1 Bulk node declares method
        // GET, while v2 Bulk and Me declare no method.
        this.router = defineRoute("/")
                .subRoute(defineRoute("/v1").scimVersion(ScimVersion.V1_1)
                        .subRoute(defineRoute("/v1/Users").resource(ScimResource.USERS)
                                .subRoute(defineRoute("GET /v1/Users/<id>").method(GET).predicate(SCIM_KNOWN_RESOURCE_ID_PREDICATE)
                                        .requestHandler(scimServiceV1::getUserById))
                                .subRoute(defineRoute("GET /v1/Users").method(GET)
                                        .requestHandler(scimServiceV1::getUsers))
                                .subRoute(defineRoute("POST /v1/Users").method(POST)
                                        .requestHandler(scimServiceV1::createUser))
                                .subRoute(defineRoute("PUT /v1/Users").method(PUT).predicate(SCIM_KNOWN_RESOURCE_ID_PREDICATE)
                                        .requestHandler(scimServiceV1::replaceUser))
                                .subRoute(defineRoute("PATCH /v1/Users").method(PATCH).predicate(SCIM_KNOWN_RESOURCE_ID_PREDICATE)
                                        .requestHandler(scimServiceV1::patchUser))
                                .subRoute(defineRoute("DELETE /v1/Users").method(DELETE).predicate(SCIM_KNOWN_RESOURCE_ID_PREDICATE)
                                        .requestHandler(scimServiceV1::deleteUser))
                        )
                        .subRoute(defineRoute("/v1/Groups").resource(ScimResource.GROUPS)
                                .subRoute(defineRoute("GET /v1/Groups/<id>").method(GET).predicate(SCIM_KNOWN_RESOURCE_ID_PREDICATE)
                                        .requestHandler(scimServiceV1::getGroupById))
                                .subRoute(defineRoute("GET /v1/Groups").method(GET)
                                        .requestHandler(scimServiceV1::getGroups))
                                .subRoute(defineRoute("POST /v1/Groups").method(POST)
                                        .requestHandler(scimServiceV1::createGroup))
                                .subRoute(defineRoute("PUT /v1/Groups").method(PUT).predicate(SCIM_KNOWN_RESOURCE_ID_PREDICATE)
                                        .requestHandler(scimServiceV1::replaceGroup))
                                .subRoute(defineRoute("PATCH /v1/Groups").method(PATCH).predicate(SCIM_KNOWN_RESOURCE_ID_PREDICATE)
                                        .requestHandler(notImplementedHandler))
                                .subRoute(defineRoute("DELETE /v1/Groups").method(DELETE)
                                        .requestHandler(scimServiceV1::deleteGroup))
                        )
                        .subRoute(defineRoute("/v1/Schemas").resource(ScimResource.SCHEMAS)
                                .subRoute(defineRoute("GET /v1/Schemas").method(GET)
                                        .requestHandler(scimServiceV1::getSchemas))
                                .subRoute(defineRoute("POST /v1/Schemas").method(POST)
                                        .requestHandler(notAllowedHandler)))
                        .subRoute(defineRoute("/v1/ResourceTypes").resource(ScimResource.RESOURCE_TYPES)
                                .subRoute(defineRoute("GET /v1/ResourceTypes").method(GET)
                                        .requestHandler(scimServiceV1::getResourceTypes))
                                .subRoute(defineRoute("POST /v1/ResourceTypes").method(POST)
                                        .requestHandler(notAllowedHandler)))
                        .subRoute(defineRoute("/v1/Bulk").resource(ScimResource.BULK)
                                .method(GET)
                                .requestHandler(notImplementedHandler))
                        .subRoute(defineRoute("/v1/ServiceProviderConfig").resource(ScimResource.SERVICE_PROVIDER_CONFIG)
                                .subRoute(defineRoute("GET /v1/ServiceProviderConfig").method(GET)
                                        .requestHandler(scimServiceV1::getServiceProviderConfigs))
                                .subRoute(defineRoute("POST /v1/ServiceProviderConfig").method(POST)
                                        .requestHandler(notAllowedHandler)))
                )
                .subRoute(defineRoute("/v2").scimVersion(ScimVersion.V2_0)
                        .subRoute(defineRoute("/v2/Users").resource(ScimResource.USERS)
                                .subRoute(defineRoute("GET /v2/Users/<id>").method(GET).predicate(SCIM_KNOWN_RESOURCE_ID_PREDICATE)
                                        .requestHandler(scimServiceV2::getUserById))
                                .subRoute(defineRoute("POST /v2/Users/.search").method(POST).predicate(SCIM_V2_SEARCH_PREDICATE)
                                        .requestHandler(notImplementedHandler))
                                .subRoute(defineRoute("GET /v2/Users").method(GET)
                                        .requestHandler(scimServiceV2::getUsers))
                                .subRoute(defineRoute("POST /v2/Users").method(POST)
                                        .requestHandler(scimServiceV2::createUser))
                                .subRoute(defineRoute("PUT /v2/Users").method(PUT)
                                        .requestHandler(scimServiceV2::replaceUser))
                                .subRoute(defineRoute("PATCH /v2/Users").method(PATCH)
                                        .requestHandler(scimServiceV2::patchUser))
                                .subRoute(defineRoute("DELETE /v2/Users").method(DELETE)
                                        .requestHandler(scimServiceV2::deleteUser))
                        )
                        .subRoute(defineRoute("/v2/Groups").resource(ScimResource.GROUPS)
                                .subRoute(defineRoute("GET /v2/Groups/<id>").method(GET).predicate(SCIM_KNOWN_RESOURCE_ID_PREDICATE)
                                        .requestHandler(scimServiceV2::getGroupById))
                                .subRoute(defineRoute("GET /v2/Groups").method(GET)
                                        .requestHandler(scimServiceV2::getGroups))
                                .subRoute(defineRoute("POST /v2/Groups/.search").method(POST).predicate(SCIM_V2_SEARCH_PREDICATE)
                                        .requestHandler(notImplementedHandler))
                                .subRoute(defineRoute("POST /v2/Groups").method(POST)
                                        .requestHandler(scimServiceV2::createGroup))
                                .subRoute(defineRoute("PUT /v2/Groups").method(PUT)
                                        .requestHandler(scimServiceV2::replaceGroup))
                                .subRoute(defineRoute("PATCH /v2/Groups").method(PATCH)
                                        .requestHandler(scimServiceV2::patchGroup))
                                .subRoute(defineRoute("DELETE /v2/Groups").method(DELETE)
                                        .requestHandler(scimServiceV2::deleteGroup))
                        )
                        .subRoute(defineRoute("/v2/Me").resource(ScimResource.ME)
                                .requestHandler(notImplementedHandler))
                        .subRoute(defineRoute("/v2/Schemas").resource(ScimResource.SCHEMAS)
                                .subRoute(defineRoute("GET /v2/Schemas").method(GET)
                                        .requestHandler(scimServiceV2::getSchemas))
                                .subRoute(defineRoute("POST /v2/Schemas").method(POST)
                                        .requestHandler(notAllowedHandler)))
                        .subRoute(defineRoute("/v2/ResourceTypes").resource(ScimResource.RESOURCE_TYPES)
                                .subRoute(defineRoute("GET /v2/ResourceTypes").method(GET)
                                        .requestHandler(scimServiceV2::getResourceTypes))
                                .subRoute(defineRoute("POST /v2/ResourceTypes").method(POST)
                                        .requestHandler(notAllowedHandler)))
                        .subRoute(defineRoute("/v2/Bulk").resource(ScimResource.BULK)
                                .requestHandler(notImplementedHandler))
                        .subRoute(defineRoute("/v2/ServiceProviderConfig").resource(ScimResource.SERVICE_PROVIDER_CONFIG)
                                .subRoute(defineRoute("GET /v2/ServiceProviderConfig").method(GET)
                                        .requestHandler(scimServiceV2::getServiceProviderConfig))
                                .subRoute(defineRoute("POST /v2/ServiceProviderConfig").method(POST)
                                        .requestHandler(notAllowedHandler)))
                )
                .build();
    }

}
