package org.obredor.atlaskerb.connector.api;

import org.obredor.atlaskerb.connector.model.crowdapi.UserItem;

/**
 * Receives each user a connector reads, one at a time, as it is read.
 */
@FunctionalInterface
public interface UserHandler {
    /**
     * Called once for each user, in the order the users are read.
     */
    void handleUser(UserItem user);
}
