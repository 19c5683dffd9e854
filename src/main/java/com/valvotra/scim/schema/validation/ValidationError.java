/*
 * Describes one rejected part of a SCIM request as a scimType, an optional attribute path and a
 * message. Static factories wrap a new error in a failed vavr Validation, as either a single error
 * or a one-element sequence, matching the two error shapes that ScimRequestValidator uses.
 */
package com.valvotra.scim.schema.validation;

import com.valvotra.scim.ScimErrorType;

import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Option;
import io.vavr.control.Validation;

import java.util.Objects;

/**
 * One problem found in a SCIM request, with its scimType and, where known, the attribute path it
 * concerns.
 */
public class ValidationError {
    private final ScimErrorType errorType;
    private final Option<String> path;
    private final String description;

    public ValidationError(ScimErrorType errorType, String description) {
        // Delegates with a null path, which the full constructor turns into none.
        this(errorType, null, description);
    }

    public ValidationError(ScimErrorType errorType, String path, String description) {
        // errorType is required; description is not checked and may be null.
        this.errorType = Objects.requireNonNull(errorType);
        this.path = Option.of(path);
        this.description = description;
    }

    public ScimErrorType getErrorType() {
        return errorType;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Generic in T, so the same failure fits any expected result type. For example,
     * invalidAttribute("active", "maybe") gives the message: Invalid value for attribute 'active':
     * 'maybe'.
     */
    public static <T> Validation<ValidationError, T> invalidAttribute(String attrName, String value) {
        return Validation.invalid(new ValidationError(ScimErrorType.INVALID_VALUE, attrName,
                "Invalid value for attribute '" + attrName + "': '" + value + "'"));
    }

    /**
     * Same error kind, but wrapped in a one-element List for validations whose error side is
     * Seq<ValidationError>. The description is used exactly as given.
     */
    public static <T> Validation<Seq<ValidationError>, T> invalidAttributeSeq(String attrName, String description) {
        return Validation.invalid(List.of(new ValidationError(ScimErrorType.INVALID_VALUE, attrName, description)));
    }

    /**
     * A missing attribute is reported with INVALID_VALUE, the same scimType as a bad value.
     */
    public static <T> Validation<ValidationError, T> requiredAttributeMissing(String attrName) {
        return Validation.invalid(new ValidationError(ScimErrorType.INVALID_VALUE, attrName,
                "Required attribute '" + attrName + "' is missing"));
    }

    /**
     * For example, resourceIdMismatch("id", "42", "7") reads: 'id' in the body ('7') does not
     * match the resource id '42'.
     */
    public static <T> Validation<ValidationError, T> resourceIdMismatch(String attrName, String resourceId, String bodyId) {
        return Validation.invalid(new ValidationError(ScimErrorType.INVALID_VALUE, attrName,
                "'" + attrName + "' in the body ('" + bodyId + "') does not match the resource id '" + resourceId + "'"));
    }

    @Override
    public String toString() {
        // The path part appears only when a path was given; otherwise the type is followed
        // directly by the description.
        return "ValidationError{" + errorType + path.map(p -> ", path='" + p + "'").getOrElse("")
                + ", description='" + description + "'}";
    }
}
