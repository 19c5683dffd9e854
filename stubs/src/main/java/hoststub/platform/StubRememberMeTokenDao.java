// Stand-in for the host's remember-me token store, written for this project: tokens kept in memory.
package hoststub.platform;

import com.atlassian.confluence.user.rememberme.ConfluenceRememberMeTokenDao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Remember-me tokens and the user each logs in; the host's remember-me service keeps its tokens here. */
public class StubRememberMeTokenDao implements ConfluenceRememberMeTokenDao {
    private final Map<String, String> usernameByToken = new ConcurrentHashMap<>();

    public void save(String token, String username) {
        usernameByToken.put(token, username);
    }

    /** The user the token logs in, or null when the token is unknown. */
    public String findUsername(String token) {
        return token == null ? null : usernameByToken.get(token);
    }

    @Override
    public void removeAll() {
        usernameByToken.clear();
    }
}
