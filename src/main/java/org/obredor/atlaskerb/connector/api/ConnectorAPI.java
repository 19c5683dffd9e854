/*
 * Declares a connector's three read operations: all users, all groups, and memberships among given
 * user and group sets. Each operation takes a handler and may throw InterruptedException.
 */
package org.obredor.atlaskerb.connector.api;

import java.util.Set;

import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserItem;

public interface ConnectorAPI {
    void findAllUsers(UserHandler userHandler) throws InterruptedException;
    void findAllGroups(GroupHandler groupHandler) throws InterruptedException;
    void findAllMemberships(Set<UserItem> users, Set<GroupItem> groups, MembershipHandler groupMembershipHandler) throws InterruptedException;
}
