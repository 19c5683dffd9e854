package com.valvotra.scim.schema.requests;

import io.vavr.control.Option;

import java.util.Objects;

/**
 * A group creation body applied to the existing group with the given id (PUT).
 */
public class ReplaceGroupRequest extends CreateGroupRequest {
    private final String id;

    public ReplaceGroupRequest(CreateGroupRequest request, String id, Option<String> ifMatch) {
        // Copies the validated fields. id must be non-null.
        super(request);
        this.id = Objects.requireNonNull(id);
        Objects.requireNonNull(ifMatch);
    }

    public String getId() {
        return id;
    }
}
