// Stand-in for the host's remember-me token store, written for this project.
package hoststub.platform;

import com.atlassian.confluence.user.rememberme.ConfluenceRememberMeTokenDao;

/** The stand-in host keeps no remember-me tokens (its remember-me service only sets the cookie), so there are none to remove. */
public class StubRememberMeTokenDao implements ConfluenceRememberMeTokenDao {
    @Override
    public void removeAll() {
    }
}
