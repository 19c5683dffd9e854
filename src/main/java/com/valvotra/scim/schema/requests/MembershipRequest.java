package com.valvotra.scim.schema.requests;

import java.util.function.Function;

/**
 * A change to the members of one group, split out of a group PATCH: add members, remove members,
 * or replace all members.
 */
public abstract class MembershipRequest {
    public final String gid;

    /**
     * Package-private, so only the three request kinds here extend it, and fold covers every kind.
     */
    MembershipRequest(String gid) {
        this.gid = gid;
    }

    /**
     * Runs the function for this request's kind.
     */
    public abstract <T> T fold(Function<AddMembershipRequest, T> onAdd,
                               Function<RemoveMembershipRequest, T> onRemove,
                               Function<ReplaceMembersRequest, T> onReplace);
}
