// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.bitbucket.permission;

/** The host's permission checks; the plug-in only imports it, calling none of its methods. */
public interface PermissionService {
}
