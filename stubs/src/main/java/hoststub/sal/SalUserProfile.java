// Stand-in for the host's SAL services, written for this project.
package hoststub.sal;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserProfile;

/** A directory user seen through SAL; the user key is the user name. */
public class SalUserProfile implements UserProfile {
    private final User user;

    public SalUserProfile(User user) {
        this.user = user;
    }

    @Override
    public UserKey getUserKey() {
        // The key is the user name, unlike Jira, whose user keys can differ.
        return new UserKey(user.getName());
    }

    @Override
    public String getUsername() {
        return user.getName();
    }

    @Override
    public String getFullName() {
        return user.getDisplayName();
    }

    @Override
    public String toString() {
        return user.getName();
    }
}
