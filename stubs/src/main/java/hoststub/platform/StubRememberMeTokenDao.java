// Stand-in for the host's remember-me token store, written for this project.
package hoststub.platform;

import com.atlassian.confluence.user.rememberme.ConfluenceRememberMeTokenDao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The remember-me tokens the host's remember-me service issued, each with the user it signs in. */
public class StubRememberMeTokenDao implements ConfluenceRememberMeTokenDao {
    private final Map<String, String> usernames = new ConcurrentHashMap<>();

    public void save(String token, String username) {
        usernames.put(token, username);
    }

    /** The user the token signs in, or null for a token that was never issued or was removed. */
    public String username(String token) {
        return usernames.get(token);
    }

    public void remove(String token) {
        usernames.remove(token);
    }

    @Override
    public void removeAll() {
        usernames.clear();
    }
}
