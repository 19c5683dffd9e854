// Stand-in for the host's API (SAL), written for this project from the plug-in's callers.
package com.atlassian.sal.api.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Static lookup of the host's components; the host registers each component when it starts. */
public final class ComponentLocator {
    private static final List<Object> components = new CopyOnWriteArrayList<>();

    private ComponentLocator() {
    }

    public static void register(Object component) {
        components.add(component);
    }

    public static void clear() {
        components.clear();
    }

    /** The first registered component of the type, or null. */
    public static <T> T getComponent(Class<T> type) {
        Collection<T> found = getComponents(type);
        return found.isEmpty() ? null : found.iterator().next();
    }

    public static <T> Collection<T> getComponents(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object component : components) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
        }
        return found;
    }
}
