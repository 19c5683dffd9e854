package org.obredor.atlaskerb.connector.crowdserver;

import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;
import org.obredor.atlaskerb.connector.model.crowdapi.MembershipItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserItem;

/**
 * Writes a Crowd REST answer: a list of users, groups or memberships, a single entity, or an
 * error. Each start call is followed by its items and then the matching end call.
 */
public interface CrowdResponseDocumentHandler extends CrowdSocketKeepalive {

    /**
     * Items go between a start call and its matching end call; for example, outputUser belongs
     * between startUsers and endUsers.
     */
    void startUsers();

    void endUsers();

    void startGroups();

    void endGroups();

    void startMemberships();

    void endMemberships();

    void outputUser(UserItem user);

    void outputGroup(GroupItem group);

    void outputMembership(MembershipItem membership);

    void outputError(String message, String reason);
}
