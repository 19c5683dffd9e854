package org.obredor.atlaskerb.connector.model.crowdapi;

import java.util.Objects;

/**
 * A member of a group, known only by user name. Two members are equal when their names are.
 */
public class UserMember {

    private String name;

    /**
     * Leaves the name null.
     */
    public UserMember() {
    }

    public UserMember(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserMember && Objects.equals(name, ((UserMember) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        // Returns the bare name, so a member list prints as "[a, b]" inside
        // MembershipItem.toString.
        return name;
    }
}
