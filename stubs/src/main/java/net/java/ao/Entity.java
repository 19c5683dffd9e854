// Stand-in for the host's API, written for this project from the plug-in's callers.
package net.java.ao;

/**
 * An entity is an interface of bean getters and setters, one column per property; the row's ID is
 * generated. Setters change the entity only; save() writes the changes to its row.
 */
public interface Entity {
    int getID();

    void save();
}
