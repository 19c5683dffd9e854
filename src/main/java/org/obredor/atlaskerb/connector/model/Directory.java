/*
 * Holds one configured connector's settings. The constructor copies the shared ones from a Common
 * built beforehand. Subclasses store their own settings in the properties table and read them back
 * through their own getters. Every filter and the username transform can be replaced after
 * construction. The security group filter is not part of Common, so it stays null until its setter
 * is called.
 */
package org.obredor.atlaskerb.connector.model;

import java.util.Properties;
import java.util.Set;

import org.obredor.atlaskerb.connector.model.filters.GroupFilter;
import org.obredor.atlaskerb.connector.model.filters.UserMembershipFilter;
import org.obredor.atlaskerb.connector.model.filters.UserTypeSelectionFilter;

/**
 * A configured connector: the settings every kind shares (id, kind, the password and addresses the
 * host's Crowd directory uses to reach it, and the filters), plus the kind's own settings, which the
 * subclasses keep in {@link #properties}.
 */
public abstract class Directory {

    /**
     * The shared settings, gathered before the kind's own settings are known.
     */
    public static class Common {
        /**
         * These fields are private, but Directory's constructor reads them directly, which Java
         * allows because Common is nested in Directory.
         */
        private final String id;
        private final String kind;
        private final String password;
        private final Set<String> remoteAddresses;
        private final UserMembershipFilter userMembershipFilter;
        private final GroupFilter groupFilter;
        private final UserTypeSelectionFilter userTypeSelectionFilter;
        private final ObjectTypeFilter objectTypeFilter;
        private final UserLookupTransform usernameTransformation;

        public Common(String id, String kind, String password, Set<String> remoteAddresses,
                      UserMembershipFilter userMembershipFilter, GroupFilter groupFilter,
                      UserTypeSelectionFilter userTypeSelectionFilter, ObjectTypeFilter objectTypeFilter,
                      UserLookupTransform usernameTransformation) {
            this.id = id;
            this.kind = kind;
            this.password = password;
            this.remoteAddresses = remoteAddresses;
            this.userMembershipFilter = userMembershipFilter;
            this.groupFilter = groupFilter;
            this.userTypeSelectionFilter = userTypeSelectionFilter;
            this.objectTypeFilter = objectTypeFilter;
            this.usernameTransformation = usernameTransformation;
        }
    }

    /**
     * Each subclass puts its kind's settings here under its own keys. Because this is a Properties
     * table, a null key or a null value passed to put throws NullPointerException.
     */
    protected final Properties properties = new Properties();

    private final String id;
    private final String kind;
    private final String password;
    private final Set<String> remoteAddresses;
    /**
     * Unlike id, kind, password and addresses, these fields are not final, so an existing
     * connector's filtering can be changed in place through the setters below.
     */
    private UserMembershipFilter userMembershipFilter;
    private GroupFilter groupFilter;
    private UserTypeSelectionFilter userTypeSelectionFilter;
    private ObjectTypeFilter objectTypeFilter;
    private UserLookupTransform usernameTransformation;
    /**
     * No Common value sets this field, so a new connector holds null here until
     * setSecurityGroupFilter is called.
     */
    private SecurityGroupFilter securityGroupFilter;

    /**
     * Copies each Common field one for one. The remote address set is kept as the same object
     * Common held, so later changes to that set show through getRemoteAddresses.
     */
    protected Directory(Common common) {
        this.id = common.id;
        this.kind = common.kind;
        this.password = common.password;
        this.remoteAddresses = common.remoteAddresses;
        this.userMembershipFilter = common.userMembershipFilter;
        this.groupFilter = common.groupFilter;
        this.userTypeSelectionFilter = common.userTypeSelectionFilter;
        this.objectTypeFilter = common.objectTypeFilter;
        this.usernameTransformation = common.usernameTransformation;
    }

    /**
     * The name shown for the connector; connectors are listed in the order of this name.
     */
    public abstract String getDisplayName();

    public String getId() {
        return id;
    }

    public String getKind() {
        return kind;
    }

    public String getPassword() {
        return password;
    }

    public Set<String> getRemoteAddresses() {
        return remoteAddresses;
    }

    public UserMembershipFilter getUserMembershipFilter() {
        return userMembershipFilter;
    }

    public void setUserMembershipFilter(UserMembershipFilter userMembershipFilter) {
        this.userMembershipFilter = userMembershipFilter;
    }

    public GroupFilter getGroupFilter() {
        return groupFilter;
    }

    public void setGroupFilter(GroupFilter groupFilter) {
        this.groupFilter = groupFilter;
    }

    public UserTypeSelectionFilter getUserTypeSelectionFilter() {
        return userTypeSelectionFilter;
    }

    /**
     * Writes the field that getUserTypeSelectionFilter returns, even though this setter's name is
     * shorter than the getter's.
     */
    public void setUserTypeFilter(UserTypeSelectionFilter userTypeSelectionFilter) {
        this.userTypeSelectionFilter = userTypeSelectionFilter;
    }

    public ObjectTypeFilter getObjectTypeFilter() {
        return objectTypeFilter;
    }

    public void setObjectTypeFilter(ObjectTypeFilter objectTypeFilter) {
        this.objectTypeFilter = objectTypeFilter;
    }

    public UserLookupTransform getUsernameTransformation() {
        return usernameTransformation;
    }

    public void setUsernameTransformation(UserLookupTransform usernameTransformation) {
        this.usernameTransformation = usernameTransformation;
    }

    public SecurityGroupFilter getSecurityGroupFilter() {
        return securityGroupFilter;
    }

    public void setSecurityGroupFilter(SecurityGroupFilter securityGroupFilter) {
        this.securityGroupFilter = securityGroupFilter;
    }
}
