// Stand-in for the host's global permissions, written for this project: answered from the user store.
package hoststub.platform;

import com.atlassian.crucible.spi.services.GlobalPermissionService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.fisheye.user.permissions.GlobalPermissionType;

/** Every active user of the store holds the user permissions. */
public class StubFecruGlobalPermissionService implements GlobalPermissionService {
    private final UserStoreAccess access;

    public StubFecruGlobalPermissionService(CrowdService crowdService) {
        this.access = new UserStoreAccess(crowdService);
    }

    @Override
    public boolean hasUserPermissions(String username, GlobalPermissionType permission) {
        return permission != null && access.canUse(username);
    }
}
