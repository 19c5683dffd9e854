package org.obredor.atlaskerb.connector.api;

import org.obredor.atlaskerb.connector.model.crowdapi.MembershipItem;

/**
 * Receives the members of one group at a time, once all of that group's members are read.
 */
@FunctionalInterface
public interface MembershipHandler {
    /**
     * Each call carries one group's complete member list, not single members.
     */
    void handleMembership(MembershipItem membership);
}
