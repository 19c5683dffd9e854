// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.model.group;

/** The fields of a group to create. */
public class GroupTemplate implements Group {
    private final String name;
    private final GroupType type;
    private boolean active = true;
    private String description;

    /**
     * The directory id is dropped; the real GroupTemplate keeps it and returns it from
     * getDirectoryId.
     */
    public GroupTemplate(String name, long directoryId, GroupType type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public GroupType getType() {
        return type;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int compareTo(com.atlassian.crowd.embedded.api.Group other) {
        return name.compareToIgnoreCase(other.getName());
    }
}
