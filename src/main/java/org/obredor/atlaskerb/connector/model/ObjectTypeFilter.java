package org.obredor.atlaskerb.connector.model;

/**
 * What a connector hands to the host: only users, or users together with groups and memberships.
 */
public enum ObjectTypeFilter {
    /**
     * With this value the connector hands on no groups and no memberships.
     */
    USERS_ONLY,
    USERS_GROUPS_MEMBERSHIPS
}
