package com.valvotra.scim.schema.requests;

import io.vavr.collection.List;

import java.util.function.Function;

/**
 * Makes the users or groups with the given SCIM ids the only members of the group; an empty list
 * clears it.
 */
public class ReplaceMembersRequest extends MembershipRequest {
    /**
     * An empty list removes every member.
     */
    public final List<String> userIds;

    public ReplaceMembersRequest(String gid, List<String> userIds) {
        super(gid);
        this.userIds = userIds;
    }

    @Override
    public <T> T fold(Function<AddMembershipRequest, T> onAdd,
                      Function<RemoveMembershipRequest, T> onRemove,
                      Function<ReplaceMembersRequest, T> onReplace) {
        // Only onReplace runs; the other two functions are ignored.
        return onReplace.apply(this);
    }

    @Override
    public String toString() {
        return "ReplaceMembersRequest{gid='" + gid + "', userIds=" + userIds + '}';
    }
}
