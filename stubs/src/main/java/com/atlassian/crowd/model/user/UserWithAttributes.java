// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.model.user;

import java.util.Set;

/** A user with its multi-valued attributes; getValue answers one value of a key, or null. */
public interface UserWithAttributes extends User {
    Set<String> getKeys();

    String getValue(String key);
}
