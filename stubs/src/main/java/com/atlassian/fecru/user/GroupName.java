// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.fecru.user;

import java.util.Objects;

public final class GroupName {
    private final String name;

    private GroupName(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    public static GroupName create(String name) {
        return new GroupName(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GroupName && name.equals(((GroupName) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
