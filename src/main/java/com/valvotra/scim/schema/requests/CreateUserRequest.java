/*
 * Holds the fields of a SCIM user creation request after validation, in an object that cannot be
 * changed. The constructors reject a null userName, name or groups with a NullPointerException.
 * Email and externalId may be null, and their getters return them as Option. The six-argument
 * constructor sets the enterprise attributes to none. The copy constructor passes every field of
 * another instance through the full constructor, so the same null checks apply again.
 */
package com.valvotra.scim.schema.requests;

import com.valvotra.scim.schema.vo.ScimName;
import com.valvotra.scim.schema.vo.ScimUserEnterpriseAttrs;
import com.valvotra.scim.schema.vo.ScimUserGroup;

import io.vavr.collection.List;
import io.vavr.control.Option;

import java.util.Objects;

public class CreateUserRequest {
    private final String userName;
    private final String email;
    private final String externalId;
    private final ScimName name;
    private final boolean active;
    private final List<ScimUserGroup> groups;
    private final ScimUserEnterpriseAttrs enterpriseAttrs;

    public CreateUserRequest(String userName, String email, String externalId, ScimName name, List<ScimUserGroup> groups, boolean active) {
        this(userName, email, externalId, name, groups, active, ScimUserEnterpriseAttrs.none());
    }

    /**
     * Only the first three checked fields are guarded; enterpriseAttrs is stored as given, so a
     * null passed here is returned as null by getEnterpriseAttrs.
     */
    public CreateUserRequest(String userName, String email, String externalId, ScimName name, List<ScimUserGroup> groups, boolean active, ScimUserEnterpriseAttrs enterpriseAttrs) {
        this.userName = Objects.requireNonNull(userName);
        this.name = Objects.requireNonNull(name);
        this.groups = Objects.requireNonNull(groups);
        this.externalId = externalId;
        this.email = email;
        this.active = active;
        this.enterpriseAttrs = enterpriseAttrs;
    }

    /**
     * Copy constructor
     */
    public CreateUserRequest(CreateUserRequest other) {
        this(other.userName, other.email, other.externalId, other.name, other.groups, other.active, other.enterpriseAttrs);
    }

    public String getUserName() {
        return userName;
    }

    public ScimName getName() {
        return name;
    }

    /**
     * Option.of turns a null email into none, so callers never see null.
     */
    public Option<String> getEmail() {
        return Option.of(email);
    }

    public Option<String> getExternalId() {
        return Option.of(externalId);
    }

    public boolean isActive() {
        return active;
    }

    public List<ScimUserGroup> getGroups() {
        return groups;
    }

    public ScimUserEnterpriseAttrs getEnterpriseAttrs() {
        return enterpriseAttrs;
    }
}
