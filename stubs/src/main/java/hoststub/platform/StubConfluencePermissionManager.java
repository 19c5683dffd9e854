// Stand-in for the host's permissions, written for this project: answered from the user store.
package hoststub.platform;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.user.User;

/** VIEW on the application is held by every active user of the store. */
public class StubConfluencePermissionManager implements PermissionManager {
    private final UserStoreAccess access;

    public StubConfluencePermissionManager(CrowdService crowdService) {
        this.access = new UserStoreAccess(crowdService);
    }

    @Override
    public boolean hasPermission(User user, Permission permission, Object target) {
        // Every permission except VIEW on the application gives false here, unlike the host.
        return user != null && permission == Permission.VIEW && TARGET_APPLICATION.equals(target)
                && access.canUse(user.getName());
    }
}
