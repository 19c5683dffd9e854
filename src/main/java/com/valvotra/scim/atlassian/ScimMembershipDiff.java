package com.valvotra.scim.atlassian;

import com.valvotra.scim.schema.vo.ScimMembership;

import io.vavr.collection.List;

/**
 * Compares existing and requested memberships by their value (the SCIM id): removals are existing
 * entries whose id is not requested, adds are requested entries whose id does not exist yet.
 */
public class ScimMembershipDiff<T extends ScimMembership> {
    private final List<T> removals;
    private final List<T> adds;

    public ScimMembershipDiff(List<T> existing, List<T> requested) {
        List<String> existingIds = existing.map(ScimMembership::getValue);
        List<String> requestedIds = requested.map(ScimMembership::getValue);
        // Duplicate existing entries are all removed. Ids are compared exactly, so case matters.
        this.removals = existing.filter(m -> !requestedIds.contains(m.getValue()));
        // For example, existing [a, b] and requested [b, c, c] give removals [a] and adds [c]; the
        // first c is kept.
        this.adds = requested.filter(m -> !existingIds.contains(m.getValue())).distinctBy(ScimMembership::getValue);
    }

    public List<T> getRemovals() {
        return removals;
    }

    public List<T> getAdds() {
        return adds;
    }
}
