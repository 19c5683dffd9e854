/*
 * Carries the ids to add to one group, and through fold routes itself to the add branch of a
 * caller's three-way dispatch.
 */
package com.valvotra.scim.schema.requests;

import io.vavr.collection.List;

import java.util.function.Function;

/**
 * Adds the users or groups with the given SCIM ids to the group.
 */
public class AddMembershipRequest extends MembershipRequest {
    /**
     * A vavr list is immutable, so exposing it as a public final field does not let callers change
     * the ids.
     */
    public final List<String> uids;

    public AddMembershipRequest(String gid, List<String> uids) {
        super(gid);
        this.uids = uids;
    }

    @Override
    public <T> T fold(Function<AddMembershipRequest, T> onAdd,
                      Function<RemoveMembershipRequest, T> onRemove,
                      Function<ReplaceMembersRequest, T> onReplace) {
        // Always takes the add branch; the other two functions are never called.
        return onAdd.apply(this);
    }

    @Override
    public String toString() {
        return "AddMembershipRequest{gid='" + gid + "', uids=" + uids + '}';
    }
}
