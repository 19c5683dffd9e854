// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.cenqua.fisheye.user;

import com.atlassian.fecru.user.GroupName;

public interface GroupMembershipManager {
    /** Adds the user to the group; false when that could not be done. */
    boolean tryAddUserToGroup(GroupName group, String username);

    /** Removes the user from the group; throws when that could not be done. */
    void removeUserFromGroup(GroupName group, String username);
}
