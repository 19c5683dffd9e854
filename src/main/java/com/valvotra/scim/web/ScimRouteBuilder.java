/*
 * Builds ScimRoute trees through an immutable fluent API. Each configuring method returns a new
 * builder with one more predicate, a replaced handler or one more built child, and leaves the
 * receiver unchanged, so a partial builder can serve as the base for several routes. build()
 * combines the collected predicates into a single matcher with AND. A new route matches every
 * request and answers with a bad-request error, so a walk that ends on a node never given a
 * handler reports the invalid endpoint instead of failing.
 */
package com.valvotra.scim.web;

import com.valvotra.scim.HttpMethod;
import com.valvotra.scim.ScimRequest;
import com.valvotra.scim.ScimRequestContext;
import com.valvotra.scim.ScimResource;
import com.valvotra.scim.ScimResponseCode;
import com.valvotra.scim.ScimVersion;
import com.valvotra.scim.schema.marshaller.ScimErrorMarshaller;
import com.valvotra.scim.schema.marshaller.ScimErrorMarshallerV1;
import com.valvotra.scim.schema.marshaller.ScimErrorMarshallerV2;
import com.valvotra.scim.service.ScimRequestHandler;

import io.vavr.collection.List;

import java.util.Objects;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * Used to build ScimRoute objects.
 * A route has a associated description, a predicate which is used to decide whether the
 * route matches a particular request, an optional list of sub-routes, and a handler which will be
 * invoked if the route is selected.
 */
public class ScimRouteBuilder {

    // Default request handler: responds with a bad request error naming the unmatched request URI.
    private static final ScimRequestHandler defaultHandler = ctx -> {
        ScimRequest r = ctx.getScimRequest();
        ScimVersion v = r.getScimVersion();
        // v.fold picks one of the two error marshallers according to the request's SCIM version,
        // and that marshaller shapes the error body.
        ScimErrorMarshaller m = v.fold(ScimErrorMarshallerV1::new, ScimErrorMarshallerV2::new);
        return m.errorResponse(ScimResponseCode.BAD_REQUEST, "No route for request/invalid endpoint URL: " + r.getRequestURI());
    };

    /**
     * Conditions that a request must meet; build() combines them with AND, starting from
     * ScimRoute.TRUE.
     */
    private final List<Predicate<ScimRequestContext>> predicateList;
    private final ScimRequestHandler handler;
    private final List<ScimRoute> subRoutes;
    private final String description;

    private ScimRouteBuilder(String description,
                             List<Predicate<ScimRequestContext>> predicateList,
                             List<ScimRoute> subRoutes,
                             ScimRequestHandler handler) {
        this.description = description;
        // Null lists or a null handler throw NullPointerException here, so build() never receives
        // them; description is not checked and only appears in toString.
        this.predicateList = Objects.requireNonNull(predicateList);
        this.subRoutes = Objects.requireNonNull(subRoutes);
        this.handler = Objects.requireNonNull(handler);
    }

    public static ScimRouteBuilder defineRoute(String description) {
        // Seeds the conditions with TRUE so an unconstrained route matches everything, and uses
        // defaultHandler until requestHandler replaces it.
        return new ScimRouteBuilder(description, List.of(ScimRoute.TRUE), List.empty(), defaultHandler);
    }

    public ScimRouteBuilder method(HttpMethod method) {
        // Compares by identity with ==; for example, method(m) adds a condition that holds only
        // when the request's method is that same m instance.
        return new ScimRouteBuilder(description, predicateList.append(
                r -> r.getScimRequest().getMethod() == method), subRoutes, handler);
    }

    public ScimRouteBuilder scimVersion(ScimVersion scimVersion) {
        return new ScimRouteBuilder(description, predicateList.append(
                r -> r.getScimRequest().getScimVersion() == scimVersion), subRoutes, handler);
    }

    public ScimRouteBuilder resource(ScimResource resource) {
        return new ScimRouteBuilder(description, predicateList.append(
                r -> r.getScimRequest().getResource() == resource), subRoutes, handler);
    }

    public ScimRouteBuilder predicate(Predicate<ScimRequestContext> pred) {
        return new ScimRouteBuilder(description, predicateList.append(pred), subRoutes, handler);
    }

    /**
     * Replaces rather than adds: calling requestHandler twice keeps only the last handler, and
     * passing null throws in the constructor.
     */
    public ScimRouteBuilder requestHandler(ScimRequestHandler handler) {
        return new ScimRouteBuilder(description, predicateList, subRoutes, handler);
    }

    public ScimRouteBuilder subRoute(ScimRouteBuilder sub) {
        // sub is built at this point, so the child route is fixed when it is added; children are
        // tried in the order they were added.
        return new ScimRouteBuilder(description, predicateList, subRoutes.append(sub.build()), handler);
    }


    public ScimRoute build() {
        // For the conditions [TRUE, method, resource], the matcher is
        // TRUE.and(TRUE).and(method).and(resource), and Predicate.and stops at the first condition
        // that returns false.
        Predicate<ScimRequestContext> matcher = predicateList.foldLeft(ScimRoute.TRUE, Predicate::and);
        return new ScimRoute(description, matcher, subRoutes, handler);
    }

    // Match the resource id if present
    public ScimRouteBuilder resourceId(String resourceId) {
        // A request without a resource id gives an empty value, and getOrElse(false) then makes
        // the route not match; otherwise StringUtils.equals compares the ids exactly and
        // case-sensitively, handling nulls without throwing.
        Predicate<ScimRequestContext> pred = r -> r.getScimRequest().getResourceId().map(
                rid -> StringUtils.equals(resourceId, rid)).getOrElse(false);
        return new ScimRouteBuilder(description, predicateList.append(pred), subRoutes, handler);
    }

    @Override public String toString() {
        return "ScimRouteBuilder{" + "predicateList=" + predicateList + ", handler=" + handler + ", subRoutes=" + subRoutes + ", description='" + description + '\'' + '}';
    }
}
