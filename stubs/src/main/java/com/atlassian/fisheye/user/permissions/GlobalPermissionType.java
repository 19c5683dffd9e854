// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.fisheye.user.permissions;

public enum GlobalPermissionType {
    FISHEYE_USER,
    CRUCIBLE_USER
}
