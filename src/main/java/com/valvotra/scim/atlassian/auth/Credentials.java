/*
 * Base for the request authentication schemes: each is tagged with a ScimAuthMethod, can check a
 * request, and can write itself as a config string.
 */
package com.valvotra.scim.atlassian.auth;

import io.vavr.control.Option;

import javax.servlet.http.HttpServletRequest;

public abstract class Credentials {
    private final ScimAuthMethod authMethod;

    public Credentials(ScimAuthMethod authMethod) {
        this.authMethod = authMethod;
    }

    public abstract boolean isValid(HttpServletRequest request);

    public abstract String toConfig();

    public ScimAuthMethod getAuthMethod() {
        return authMethod;
    }

    public final Option<String> getAuthHeader(HttpServletRequest request) {
        return Option.of(request).flatMap(req ->
                Option.of(req.getHeader("ScimAuthorization"))
                        .orElse(Option.of(req.getHeader("Authorization")))
        );
    }
}
