// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.directory;

import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;

import java.util.Map;
import java.util.Set;

/** A running instance of a directory, with its own copy of the directory's settings. */
public interface RemoteDirectory {
    long getDirectoryId();

    User findUserByName(String name) throws UserNotFoundException, OperationFailedException;

    Set<String> getKeys();

    String getValue(String key);

    /** Replaces the settings this instance works with (the stored directory is not changed). */
    void setAttributes(Map<String, String> attributes);
}
