// Stand-in for the host's permission model, written for this project: the rules the product stand-ins share.
package hoststub.platform;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;

/**
 * Who may use the host and who administers it, answered from the user store: every active user may use
 * it; members of "administrators" or "system-administrators" administer it.
 */
public class UserStoreAccess {
    public static final String ADMINISTRATORS = "administrators";
    public static final String SYSTEM_ADMINISTRATORS = "system-administrators";

    private final CrowdService crowdService;

    public UserStoreAccess(CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    public User activeUser(String username) {
        if (username == null) {
            return null;
        }
        User user = crowdService.getUser(username);
        return user != null && user.isActive() ? user : null;
    }

    public boolean canUse(String username) {
        return activeUser(username) != null;
    }

    public boolean isAdmin(String username) {
        return activeUser(username) != null
                && (crowdService.isUserMemberOfGroup(username, ADMINISTRATORS)
                || crowdService.isUserMemberOfGroup(username, SYSTEM_ADMINISTRATORS));
    }
}
