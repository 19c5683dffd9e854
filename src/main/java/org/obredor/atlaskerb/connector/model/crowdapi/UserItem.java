/*
 * Carries one user's details between a connector and the Crowd REST answer. It can be built field
 * by field, copied from another item, or filled from a host Crowd user. Equality and hashing use
 * the name alone. So a set of items keeps only one entry per name, whatever the other fields hold.
 */
package org.obredor.atlaskerb.connector.model.crowdapi;

import java.util.Objects;

import com.atlassian.crowd.model.user.User;

/**
 * A user as a connector reads it and as the Crowd REST answer writes it. Two items are equal when
 * their names are, since the name is what the host's directory knows a user by.
 */
public class UserItem {

    public enum UserType {
        MEMBER,
        GUEST;

        /**
         * Maps Azure AD's userType ("Member", "Guest"); any other value gives null.
         */
        public static UserType fromAzure(String userType) {
            // equalsIgnoreCase accepts "member" or "MEMBER" as well. A null userType matches
            // neither test and falls through to null.
            if ("Member".equalsIgnoreCase(userType)) return MEMBER;
            if ("Guest".equalsIgnoreCase(userType)) return GUEST;
            return null;
        }
    }

    private String name;
    private String key;
    private String firstName;
    private String lastName;
    private String displayName;
    private String email;
    private boolean active;
    private UserType userType;

    /**
     * Copies all eight fields into a new item. The strings are shared rather than duplicated,
     * which is harmless because strings cannot change.
     */
    public static UserItem clone(UserItem user) {
        UserItem copy = new UserItem();
        copy.name = user.name;
        copy.key = user.key;
        copy.firstName = user.firstName;
        copy.lastName = user.lastName;
        copy.displayName = user.displayName;
        copy.email = user.email;
        copy.active = user.active;
        copy.userType = user.userType;
        return copy;
    }

    /**
     * A user as the host's synchronised directory holds it.
     */
    public static UserItem cloneFromCrowdUser(User crowdUser) {
        // Copies only six fields from the Crowd user. Key and userType stay null because this
        // method never sets them.
        UserItem user = new UserItem();
        user.setName(crowdUser.getName());
        user.setFirstName(crowdUser.getFirstName());
        user.setLastName(crowdUser.getLastName());
        user.setDisplayName(crowdUser.getDisplayName());
        user.setEmail(crowdUser.getEmailAddress());
        user.setActive(crowdUser.isActive());
        return user;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public UserType getUserType() {
        return userType;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    /**
     * Only the name counts here. Two items named "alice" with different emails or keys are equal,
     * so adding the second to a HashSet leaves the first in place.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof UserItem && Objects.equals(name, ((UserItem) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "UserItem{" + name + "}";
    }
}
