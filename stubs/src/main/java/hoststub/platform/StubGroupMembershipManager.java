// Stand-in for the host's group membership service, written for this project: changes the user store.
package hoststub.platform;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.fecru.user.GroupName;
import com.cenqua.fisheye.user.GroupMembershipManager;

public class StubGroupMembershipManager implements GroupMembershipManager {
    private final CrowdService crowdService;

    public StubGroupMembershipManager(CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    @Override
    public boolean tryAddUserToGroup(GroupName group, String username) {
        try {
            User user = crowdService.getUser(username);
            Group g = crowdService.getGroup(group.getName());
            if (user == null || g == null) {
                return false;
            }
            crowdService.addUserToGroup(user, g);
            return crowdService.isUserMemberOfGroup(username, group.getName());
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void removeUserFromGroup(GroupName group, String username) {
        User user = crowdService.getUser(username);
        Group g = crowdService.getGroup(group.getName());
        if (user == null || g == null) {
            throw new IllegalArgumentException("No user " + username + " or group " + group);
        }
        try {
            crowdService.removeUserFromGroup(user, g);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Could not remove " + username + " from " + group, e);
        }
    }
}
