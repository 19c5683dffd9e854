// Stand-in for the host's API (SAL), written for this project from the plug-in's callers.
package com.atlassian.sal.api.user;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

public interface UserManager {
    UserKey getRemoteUserKey();

    UserKey getRemoteUserKey(HttpServletRequest request);

    UserProfile getRemoteUser(HttpServletRequest request);

    UserProfile getUserProfile(String username);

    UserProfile getUserProfile(UserKey userKey);

    boolean isSystemAdmin(UserKey userKey);

    /** The user as a Principal, or null when there is no such user. */
    Principal resolve(String username);

    Iterable<String> findGroupNamesByPrefix(String prefix, int startIndex, int maxResults);
}
