// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.jira.application;

import com.atlassian.jira.user.ApplicationUser;

public interface ApplicationRoleManager {
    /** Whether the user has any application role, i.e. may use the application. */
    boolean hasAnyRole(ApplicationUser user);
}
