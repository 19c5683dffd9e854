// Stand-in for the host's user lookup, written for this project: answered from the user store.
package hoststub.platform;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;

public class StubUserAccessor implements UserAccessor {
    private final CrowdService crowdService;

    public StubUserAccessor(CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    @Override
    public ConfluenceUser getUserByName(String name) {
        User user = name == null ? null : crowdService.getUser(name);
        return user == null ? null : new StoreUser(user.getName(), user.getDisplayName(), user.getEmailAddress());
    }

    @Override
    public com.atlassian.user.User getUser(String name) {
        return getUserByName(name);
    }

    /** A snapshot of a user of the store; the user view of StoreUserManager too. */
    public static final class StoreUser implements ConfluenceUser {
        private final String name;
        private final String fullName;
        private final String email;

        public StoreUser(String name, String fullName, String email) {
            this.name = name;
            this.fullName = fullName;
            this.email = email;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getFullName() {
            return fullName;
        }

        @Override
        public String getEmail() {
            return email;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof StoreUser && name.equals(((StoreUser) o).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
