// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public interface ConfluenceUser extends User {
}
