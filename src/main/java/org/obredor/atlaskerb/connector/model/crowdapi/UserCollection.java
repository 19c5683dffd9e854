/*
 * Wraps the list of members of one group.
 */
package org.obredor.atlaskerb.connector.model.crowdapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The members of one group; the list is open for adding.
 */
public class UserCollection {

    private final List<UserMember> users;

    public UserCollection() {
        // Starts with an ArrayList, so callers can add members through getUsers.
        this(new ArrayList<>());
    }

    public UserCollection(List<UserMember> users) {
        this.users = users;
    }

    public List<UserMember> getUsers() {
        return users;
    }

    /**
     * Delegates to List.equals, which compares element by element in order. So [a, b] and [b, a]
     * are unequal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof UserCollection && Objects.equals(users, ((UserCollection) o).users);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(users);
    }
}
