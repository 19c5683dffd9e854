package com.valvotra.scim.service;

import com.valvotra.scim.ScimRequestContext;
import com.valvotra.scim.ScimResponse;

/**
 * Handles one routed SCIM request.
 */
@FunctionalInterface
public interface ScimRequestHandler {
    /**
     * Builds the whole response for the one request described by ctx.
     */
    ScimResponse handle(ScimRequestContext ctx);
}
