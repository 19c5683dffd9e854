package com.valvotra.scim;

/**
 * HTTP status codes of SCIM responses (RFC 7644 section 3.12).
 */
public enum ScimResponseCode {
    OK(200),
    CREATED(201),
    NO_CONTENT(204),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    NOT_FOUND(404),
    METHOD_NOT_ALLOWED(405),
    CONFLICT(409),
    INTERNAL_SERVER_ERROR(500),
    NOT_IMPLEMENTED(501);

    private final int code;

    ScimResponseCode(int code) {
        this.code = code;
    }

    /**
     * The number sent as the HTTP status, for example 404 for NOT_FOUND.
     */
    public int intValue() {
        return code;
    }

    /**
     * The code as a string, for example "404", the form SCIM 2.0 error bodies use.
     */
    public String stringValue() {
        return String.valueOf(code);
    }
}
