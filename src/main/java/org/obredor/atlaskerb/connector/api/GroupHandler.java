package org.obredor.atlaskerb.connector.api;

import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;

/**
 * Receives each group a connector reads, one at a time, as it is read.
 */
@FunctionalInterface
public interface GroupHandler {
    /**
     * Called once for each group read. A handler that does nothing is valid, as the connection
     * check in GSuiteConnectorType uses one.
     */
    void handleGroup(GroupItem group);
}
