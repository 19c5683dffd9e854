// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.model.group;

import java.util.Set;

/** A group with its multi-valued attributes; getValue answers one value of a key, or null. */
public interface GroupWithAttributes extends Group {
    Set<String> getKeys();

    String getValue(String key);
}
