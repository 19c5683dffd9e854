// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public interface UserAccessor {
    /** The user of that name, or null. */
    ConfluenceUser getUserByName(String name);

    /** The user of that name, or null. */
    User getUser(String name);
}
