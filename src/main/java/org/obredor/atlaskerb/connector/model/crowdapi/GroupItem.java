package org.obredor.atlaskerb.connector.model.crowdapi;

import java.util.Objects;

/**
 * A group as a connector reads it and as the Crowd REST answer writes it. Two items are equal when
 * their names are.
 */
public class GroupItem {

    private String name;
    /**
     * Distinct from the name. Equality ignores it.
     */
    private String id;
    private String description;
    /**
     * No setter exists, so every item keeps "GROUP".
     */
    private String type = "GROUP";
    /**
     * Stays false until setActive is called.
     */
    private boolean active;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The remote directory's id of the group, which its member listings are asked by.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The Crowd group type; always "GROUP".
     */
    public String getType() {
        return type;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean equals(Object o) {
        // Only the name counts; id, description and active are ignored. Items with the same name
        // collapse in a set, and two items with null names are equal.
        return o instanceof GroupItem && Objects.equals(name, ((GroupItem) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "GroupItem{" + name + "}";
    }
}
