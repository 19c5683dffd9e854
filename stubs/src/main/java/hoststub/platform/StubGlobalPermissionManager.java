// Stand-in for the host's global permissions, written for this project: answered from the user store.
package hoststub.platform;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;

/** ADMINISTER is held by active members of "administrators" or "system-administrators". */
public class StubGlobalPermissionManager implements GlobalPermissionManager {
    private final UserStoreAccess access;

    public StubGlobalPermissionManager(CrowdService crowdService) {
        this.access = new UserStoreAccess(crowdService);
    }

    @Override
    public boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user) {
        // Every key except ADMINISTER gives false here, unlike the host.
        return user != null && GlobalPermissionKey.ADMINISTER.equals(permission) && access.isAdmin(user.getUsername());
    }
}
