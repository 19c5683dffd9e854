// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.crucible.spi.services;

import com.atlassian.fisheye.user.permissions.GlobalPermissionType;

public interface GlobalPermissionService {
    boolean hasUserPermissions(String username, GlobalPermissionType permission);
}
