// Stand-in for the host's SAL services, written for this project.
package hoststub.sal;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.seraph.auth.DefaultAuthenticator;

import hoststub.crowd.UserStore;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Users come from the directory (CrowdService). The remote user is the one whose name the HTTP session
 * holds under SESSION_USER (or, after a login through the seraph-style session key, the Principal held
 * under DefaultAuthenticator.LOGGED_IN_KEY), as long as that user exists and is active.
 * A system admin is a member of "system-administrators" or "administrators". Group names are searched
 * in the active directories of the UserStore.
 */
public class SalUserManager implements UserManager {
    public static final String SESSION_USER = "hoststub.user";
    static final String[] SYSTEM_ADMIN_GROUPS = {"system-administrators", "administrators"};

    private final CrowdService crowdService;
    private final UserStore userStore;
    /** The host's user ids, given to each user the first time it is resolved. */
    private final Map<String, Integer> userIds = new HashMap<>();

    public SalUserManager(CrowdService crowdService, UserStore userStore) {
        this.crowdService = crowdService;
        this.userStore = userStore;
    }

    @Override
    public UserKey getRemoteUserKey() {
        return getRemoteUserKey(StubHttpContext.currentRequest());
    }

    @Override
    public UserKey getRemoteUserKey(HttpServletRequest request) {
        UserProfile profile = getRemoteUser(request);
        return profile == null ? null : profile.getUserKey();
    }

    @Override
    public UserProfile getRemoteUser(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        HttpSession session = request.getSession(false);
        if (session == null) {
            return null;
        }
        String username = null;
        Object name = session.getAttribute(SESSION_USER);
        if (name instanceof String) {
            username = (String) name;
        } else if (session.getAttribute(DefaultAuthenticator.LOGGED_IN_KEY) instanceof Principal) {
            username = ((Principal) session.getAttribute(DefaultAuthenticator.LOGGED_IN_KEY)).getName();
        }
        if (username == null) {
            return null;
        }
        User user = crowdService.getUser(username);
        return user != null && user.isActive() ? new SalUserProfile(user) : null;
    }

    @Override
    public UserProfile getUserProfile(String username) {
        if (username == null) {
            return null;
        }
        User user = crowdService.getUser(username);
        return user == null ? null : new SalUserProfile(user);
    }

    @Override
    public UserProfile getUserProfile(UserKey userKey) {
        // The key's string is looked up as a user name, since SalUserProfile makes each key from
        // the user's name.
        return userKey == null ? null : getUserProfile(userKey.getStringValue());
    }

    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        if (userKey == null || crowdService.getUser(userKey.getStringValue()) == null) {
            return false;
        }
        for (String group : SYSTEM_ADMIN_GROUPS) {
            if (crowdService.isUserMemberOfGroup(userKey.getStringValue(), group)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Principal resolve(String username) {
        User user = username == null ? null : crowdService.getUser(username);
        if (user == null) {
            return null;
        }
        if (user instanceof Principal) {
            return (Principal) user;
        }
        synchronized (userIds) {
            // Ids here are counted in this object only, in the order users are first resolved: the
            // first user gets 1, the next 2, and so on. A user who is already a Principal keeps
            // whatever it carries.
            return new NamedPrincipal(userIds.computeIfAbsent(user.getName(), name -> userIds.size() + 1), user.getName());
        }
    }

    @Override
    public Iterable<String> findGroupNamesByPrefix(String prefix, int startIndex, int maxResults) {
        EntityQuery<String> query = QueryBuilder.queryFor(String.class, EntityDescriptor.group())
                .with(Restriction.on(GroupTermKeys.NAME).startingWith(prefix == null ? "" : prefix))
                .returningAtMost(-1);
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (long directoryId : userStore.activeDirectoryIds()) {
            try {
                names.addAll(userStore.searchGroups(directoryId, query));
            } catch (DirectoryNotFoundException e) {
                // removed since the ids were listed
            }
        }
        List<String> page = new ArrayList<>(names);
        int from = Math.min(Math.max(0, startIndex), page.size());
        int to = maxResults < 0 ? page.size() : Math.min(page.size(), from + maxResults);
        return page.subList(from, to);
    }

    /** The host's user entity, which holds the user's id. */
    private abstract static class UserEntity {
        private final int id;

        UserEntity(int id) {
            this.id = id;
        }
    }

    private static final class NamedPrincipal extends UserEntity implements Principal {
        private final String name;

        NamedPrincipal(int id, String name) {
            super(id);
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof NamedPrincipal && ((NamedPrincipal) o).name.equals(name);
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
