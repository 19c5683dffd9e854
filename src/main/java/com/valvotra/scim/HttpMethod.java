package com.valvotra.scim;

/**
 * The HTTP methods the SCIM routes dispatch on.
 */
public enum HttpMethod {
    /**
     * Constant names must equal the request's method text exactly, because ScimRequest.getMethod
     * resolves it with valueOf.
     */
    GET, POST, PUT, PATCH, DELETE
}
