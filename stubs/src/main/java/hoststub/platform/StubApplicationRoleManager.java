// Stand-in for the host's application access, written for this project: answered from the user store.
package hoststub.platform;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.user.ApplicationUser;

/** Every active user of the store has a role. */
public class StubApplicationRoleManager implements ApplicationRoleManager {
    private final UserStoreAccess access;

    public StubApplicationRoleManager(CrowdService crowdService) {
        this.access = new UserStoreAccess(crowdService);
    }

    @Override
    public boolean hasAnyRole(ApplicationUser user) {
        return user != null && access.canUse(user.getUsername());
    }
}
