// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.search.query.entity.restriction;

public final class PropertyUtils {
    private PropertyUtils() {
    }

    public static Property<String> ofTypeString(String name) {
        return new Property<>(name);
    }
}
