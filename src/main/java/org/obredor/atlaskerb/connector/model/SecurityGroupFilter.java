package org.obredor.atlaskerb.connector.model;

/**
 * Which Azure AD groups are read: only security-enabled groups, or every group.
 */
public enum SecurityGroupFilter {
    SECURITY_GROUPS_ONLY,
    /**
     * Every group, whether or not it is security-enabled.
     */
    ALL_GROUPS
}
