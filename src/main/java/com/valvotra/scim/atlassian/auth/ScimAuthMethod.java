package com.valvotra.scim.atlassian.auth;

/**
 * How a SCIM client authenticates: a bearer token, HTTP basic authentication, or not at all.
 */
public enum ScimAuthMethod {
    BEARER, BASIC, NONE
}
