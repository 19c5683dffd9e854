// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.model.group;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** A stored group as the directory hands it out: a copy taken when it was read. */
public class InternalDirectoryGroup implements GroupWithAttributes {
    private final String name;
    private final GroupType type;
    private final boolean active;
    private final boolean local;
    private final String description;
    private final Map<String, Set<String>> attributes;

    public InternalDirectoryGroup(String name, GroupType type, boolean active, boolean local,
                                  String description, Map<String, Set<String>> attributes) {
        this.name = name;
        this.type = type;
        this.active = active;
        this.local = local;
        this.description = description;
        Map<String, Set<String>> copy = new HashMap<>();
        attributes.forEach((k, v) -> copy.put(k, Collections.unmodifiableSet(new HashSet<>(v))));
        this.attributes = Collections.unmodifiableMap(copy);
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

    /** A local group exists only in the host, not in the remote directory behind it. */
    public boolean isLocal() {
        return local;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Set<String> getKeys() {
        return attributes.keySet();
    }

    @Override
    public String getValue(String key) {
        Set<String> values = attributes.get(key);
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }

    @Override
    public int compareTo(com.atlassian.crowd.embedded.api.Group other) {
        return name.compareToIgnoreCase(other.getName());
    }

    @Override
    public String toString() {
        return name;
    }
}
