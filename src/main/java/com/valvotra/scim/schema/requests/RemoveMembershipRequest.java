/*
 * Carries the ids to remove from one group, and through fold routes itself to the remove branch of
 * a caller's three-way dispatch.
 */
package com.valvotra.scim.schema.requests;

import io.vavr.collection.List;

import java.util.function.Function;

/**
 * Removes the users or groups with the given SCIM ids from the group.
 */
public class RemoveMembershipRequest extends MembershipRequest {
    /**
     * A vavr list is immutable, so exposing it as a public final field does not let callers change
     * the ids.
     */
    public final List<String> uids;

    public RemoveMembershipRequest(String gid, List<String> uids) {
        super(gid);
        this.uids = uids;
    }

    @Override
    public <T> T fold(Function<AddMembershipRequest, T> onAdd,
                      Function<RemoveMembershipRequest, T> onRemove,
                      Function<ReplaceMembersRequest, T> onReplace) {
        // Always takes the remove branch; the other two functions are never called.
        return onRemove.apply(this);
    }

    @Override
    public String toString() {
        return "RemoveMembershipRequest{gid='" + gid + "', uids=" + uids + '}';
    }
}
