// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.confluence.security.access;

import com.atlassian.user.User;

public interface ConfluenceAccessManager {
    /** The access of the user; a null user asks for the anonymous visitor's access. */
    AccessStatus getUserAccessStatus(User user);
}
