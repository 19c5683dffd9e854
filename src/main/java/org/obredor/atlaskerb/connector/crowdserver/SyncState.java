package org.obredor.atlaskerb.connector.crowdserver;

import java.util.Set;

import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;
import org.obredor.atlaskerb.connector.model.crowdapi.MembershipItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserItem;

/**
 * What one synchronisation round of a connector handed out: the filtered users, groups and
 * memberships, tagged with the round's correlation id.
 */
public class SyncState {

    private final long correlationId;
    private final Set<GroupItem> groups;
    private final Set<MembershipItem> memberships;

    public SyncState(long correlationId, Set<UserItem> users, Set<GroupItem> groups, Set<MembershipItem> memberships) {
        this.correlationId = correlationId;
        // The sets are kept as passed, not copied, so changes the caller makes show through the
        // getters.
        this.groups = groups;
        this.memberships = memberships;
    }

    public long getCorrelationId() {
        return correlationId;
    }

    public Set<GroupItem> getGroups() {
        return groups;
    }

    public Set<MembershipItem> getMemberships() {
        return memberships;
    }
}
