package com.valvotra.scim.schema.requests;

import io.vavr.control.Option;

import java.util.Objects;

/**
 * A user creation body applied to the existing user with the given id (PUT).
 */
public class ReplaceUserRequest extends CreateUserRequest {
    private final String id;

    public ReplaceUserRequest(CreateUserRequest request, String id, Option<String> ifMatch) {
        // Copies the validated fields. id must be non-null.
        super(request);
        this.id = Objects.requireNonNull(id);
        Objects.requireNonNull(ifMatch);
    }

    public String getId() {
        return id;
    }
}
