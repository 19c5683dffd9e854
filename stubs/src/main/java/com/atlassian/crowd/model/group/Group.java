// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.model.group;

/** A group of one directory. */
public interface Group extends com.atlassian.crowd.embedded.api.Group {
    GroupType getType();

    boolean isActive();

    String getDescription();
}
