// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionManager {
    /** The target that stands for the whole application. */
    Object TARGET_APPLICATION = "TARGET_APPLICATION";

    boolean hasPermission(User user, Permission permission, Object target);
}
