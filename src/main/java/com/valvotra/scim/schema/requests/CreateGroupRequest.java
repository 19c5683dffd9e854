/*
 * Holds the fields of a group creation body after validation. It is also the base that
 * ReplaceGroupRequest copies into.
 */
package com.valvotra.scim.schema.requests;

import com.valvotra.scim.schema.vo.ScimGroupMember;

import io.vavr.collection.List;
import io.vavr.control.Option;

import java.util.Objects;

/**
 * Immutable result of validating a SCIM group creation body.
 */
public class CreateGroupRequest {
    private final String externalId;
    private final String displayName;
    private final List<ScimGroupMember> members;

    /**
     * displayName and members are required, and a null throws NullPointerException here.
     * externalId may be null and is exposed only as an Option.
     */
    public CreateGroupRequest(String externalId, String displayName, List<ScimGroupMember> members) {
        this.externalId = externalId;
        this.displayName = Objects.requireNonNull(displayName);
        this.members = Objects.requireNonNull(members);
    }

    /**
     * Copy constructor
     */
    public CreateGroupRequest(CreateGroupRequest other) {
        // Copies the three references. The members list is an immutable vavr list, so the copy and
        // the original can share it.
        this(other.externalId, other.displayName, other.members);
    }

    public Option<String> getExternalId() {
        // Wraps the field on each call, so a null externalId gives none.
        return Option.of(externalId);
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<ScimGroupMember> getMembers() {
        return members;
    }
}
