// Stand-in for the host's access rules, written for this project: answered from the user store.
package hoststub.platform;

import com.atlassian.confluence.security.access.AccessStatus;
import com.atlassian.confluence.security.access.ConfluenceAccessManager;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.user.User;

/**
 * An active user of the store has licensed access, any other user none. No user (an anonymous visitor)
 * has anonymous access only when the host allows anonymous access.
 */
public class StubConfluenceAccessManager implements ConfluenceAccessManager {
    private final UserStoreAccess access;
    private final boolean anonymousAccess;

    public StubConfluenceAccessManager(CrowdService crowdService, boolean anonymousAccess) {
        this.access = new UserStoreAccess(crowdService);
        this.anonymousAccess = anonymousAccess;
    }

    @Override
    public AccessStatus getUserAccessStatus(User user) {
        if (user == null) {
            return anonymousAccess ? AccessStatus.ANONYMOUS_ACCESS : AccessStatus.NO_ACCESS;
        }
        return access.canUse(user.getName()) ? AccessStatus.LICENSED_ACCESS : AccessStatus.NO_ACCESS;
    }
}
