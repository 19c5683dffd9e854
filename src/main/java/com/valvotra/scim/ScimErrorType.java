/*
 * Pairs each error constant with the camel-case keyword that is written into SCIM error bodies.
 */
package com.valvotra.scim;

/**
 * The "scimType" detail error keywords of RFC 7644 section 3.12.
 */
public enum ScimErrorType {
    INVALID_FILTER("invalidFilter"),
    TOO_MANY("tooMany"),
    UNIQUENESS("uniqueness"),
    INVALID_SYNTAX("invalidSyntax"),
    INVALID_PATH("invalidPath"),
    NO_TARGET("noTarget"),
    INVALID_VALUE("invalidValue");

    private final String value;

    ScimErrorType(String value) {
        this.value = value;
    }

    /**
     * Returns the wire keyword, not name(); for example, INVALID_FILTER gives "invalidFilter".
     */
    public String stringValue() {
        return value;
    }
}
