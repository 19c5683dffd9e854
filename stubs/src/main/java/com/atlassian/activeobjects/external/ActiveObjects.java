// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.activeobjects.external;

import net.java.ao.Entity;
import net.java.ao.Query;

/** Stores the plug-in's entity interfaces as table rows; failures surface as ActiveObjectsException. */
public interface ActiveObjects {
    /** Inserts a new row with default values and returns its entity. */
    <T extends Entity> T create(Class<T> type);

    /** The entity with that ID, or null. */
    <T extends Entity> T get(Class<T> type, int id);

    <T extends Entity> T[] find(Class<T> type, Query query);

    <T extends Entity> int count(Class<T> type);

    void delete(Entity... entities);
}
