/*
 * Maps each failure an SPI can report to the parts of a SCIM error response: HTTP status, an
 * optional scimType and a fixed description. Not-found errors for a single user or group are plain
 * 404s without a scimType. Unknown ids referenced from a request, uniqueness conflicts and query
 * problems become 400 or 409 answers that carry a scimType.
 */
package com.valvotra.scim.spi;

import com.valvotra.scim.ScimErrorType;
import com.valvotra.scim.ScimResponseCode;

import io.vavr.control.Option;

/**
 * Failures an SPI reports, each with the HTTP status, optional scimType and description of the
 * SCIM error response it becomes.
 */
public enum SpiError {
    /**
     * The null scimType given to the two not-found constants is what makes getScimType return an
     * empty Option for them.
     */
    USER_NOT_FOUND(ScimResponseCode.NOT_FOUND, null, "User not found"),
    GROUP_NOT_FOUND(ScimResponseCode.NOT_FOUND, null, "Group not found"),
    USER_OR_GROUP_NOT_FOUND(ScimResponseCode.BAD_REQUEST, ScimErrorType.INVALID_VALUE, "No user or group with the given id"),
    MEMBERSHIP_UNKNOWN_GID(ScimResponseCode.BAD_REQUEST, ScimErrorType.INVALID_VALUE, "Membership refers to an unknown group id"),
    MEMBERSHIP_UNKNOWN_UID(ScimResponseCode.BAD_REQUEST, ScimErrorType.INVALID_VALUE, "Membership refers to an unknown user id"),
    USER_ALREADY_EXISTS(ScimResponseCode.CONFLICT, ScimErrorType.UNIQUENESS, "User already exists"),
    GROUP_ALREADY_EXISTS(ScimResponseCode.CONFLICT, ScimErrorType.UNIQUENESS, "Group already exists"),
    UNSUPPORTED_FILTER(ScimResponseCode.BAD_REQUEST, ScimErrorType.INVALID_FILTER, "Filter is not supported"),
    TOO_MANY_RESULTS(ScimResponseCode.BAD_REQUEST, ScimErrorType.TOO_MANY, "Too many resources match the query");

    private final ScimResponseCode responseCode;
    private final ScimErrorType scimType;
    private final String description;

    SpiError(ScimResponseCode responseCode, ScimErrorType scimType, String description) {
        this.responseCode = responseCode;
        this.scimType = scimType;
        this.description = description;
    }

    public ScimResponseCode getResponseCode() {
        return responseCode;
    }

    /**
     * Option.of turns the stored null into none rather than a Some holding null, so callers can
     * rely on isDefined.
     */
    public Option<ScimErrorType> getScimType() {
        return Option.of(scimType);
    }

    public String getDescription() {
        return description;
    }
}
