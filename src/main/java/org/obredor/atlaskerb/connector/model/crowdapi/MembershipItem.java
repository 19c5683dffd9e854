/*
 * Pairs one group name with its members. The no-argument constructor starts with a null name and
 * an empty member list that can be added to.
 */
package org.obredor.atlaskerb.connector.model.crowdapi;

import java.util.Objects;

/**
 * One group, by name, with its user members.
 */
public class MembershipItem {

    private String name;
    private UserCollection userCollection;

    public MembershipItem() {
        this(null, new UserCollection());
    }

    public MembershipItem(String name, UserCollection userCollection) {
        this.name = name;
        this.userCollection = userCollection;
    }

    /**
     * The group's name.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UserCollection getUserCollection() {
        return userCollection;
    }

    /**
     * Two items are equal only when both the names and the member lists match. List equality
     * depends on order, so the same members in a different order make the items unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MembershipItem)) return false;
        MembershipItem other = (MembershipItem) o;
        return Objects.equals(name, other.name) && Objects.equals(userCollection, other.userCollection);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, userCollection);
    }

    @Override
    public String toString() {
        return "MembershipItem{" + name + ": " + userCollection.getUsers() + "}";
    }
}
