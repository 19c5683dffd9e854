/*
 * Represents one node in a tree of routes that sends a SCIM request to a handler. Each node pairs
 * a predicate over the request context with ordered child routes and a handler. handle() walks
 * down from this node, at each level taking the first child whose predicate accepts the request,
 * and stops at the deepest match. The handler of that match then runs inside a Prometheus latency
 * timer labelled by method, resource type and SCIM version. All fields are final and the child
 * list is an immutable vavr List.
 */
package com.valvotra.scim.web;

import com.valvotra.scim.ScimLib;
import com.valvotra.scim.ScimRequest;
import com.valvotra.scim.ScimRequestContext;
import com.valvotra.scim.ScimResponse;
import com.valvotra.scim.service.ScimRequestHandler;

import io.prometheus.client.Histogram;
import io.vavr.collection.List;

import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScimRoute {

    private static final Logger log = LoggerFactory.getLogger(ScimRoute.class);

    /**
     * Always-true matcher; ScimRouteBuilder seeds every predicate chain with it.
     */
    public static final Predicate<ScimRequestContext> TRUE = r -> true;

    private final String description;
    private final Predicate<ScimRequestContext> matcher;
    private final List<ScimRoute> subRoutes;
    private final ScimRequestHandler handler;

    public ScimRoute(String description, Predicate<ScimRequestContext> matcher, List<ScimRoute> subRoutes, ScimRequestHandler handler) {
        this.description = description;
        this.matcher = matcher;
        this.subRoutes = subRoutes;
        this.handler = handler;
    }

    public boolean matches(ScimRequestContext scimRequestContext) {
        return matcher.test(scimRequestContext);
    }

    /**
     * Depth-first, first-match search: children are tried in list order and only the first match
     * is descended into, so a later sibling that would also match is never tried. For example,
     * with children A and B both matching and A having no matching children, A is returned. If no
     * child matches, this node is returned without its own matcher being checked here.
     */
    private ScimRoute findRoute(ScimRequestContext ctx) {
        String uri = ctx.getScimRequest().getRequestURI();
        return subRoutes
                .find(r -> r.matches(ctx))
                .peek((match) -> log.trace("{} found sub route: {}, matching request: {}", this, match, uri))
                .onEmpty(() -> log.trace("{} has NO sub routes matching request: {}", this, uri))
                .map(r -> r.findRoute(ctx))
                .getOrElse(this);                    
    }

    /**
     * This node's own matcher is never tested, so the node on which handle is called answers any
     * request that none of its children match.
     */
    public ScimResponse handle(ScimRequestContext ctx) throws RuntimeException {
        ScimRequest req = ctx.getScimRequest();
        
        log.debug("ScimRoute.handle(), request: {}", req);

        ScimRoute route = findRoute(ctx);

        // A particular route has been selected matching the current request.
        
        // The ScimRequestHandler coupled to the selected route handles the request.
        
        log.debug("{} is match for request: {} {}", route, req.getMethod(), req.getRequestURI());
        // Building the labels calls methods on the request's method, resource and version, so all
        // three must be non-null or this line throws before the handler runs.
        Histogram.Child timer = ScimLib.Metrics.routeLatency.labels(req.getMethod().toString(),req.getResource().typeString(),req.getScimVersion().pathValue());
        return timer.time(() -> route.handler.handle(ctx));
    }

    @Override public String toString() {
        return "ScimRoute{'" + description + "'}";
    }
}
