// Stand-in for the host's user directory, written for this project from the plug-in's callers.
package hoststub.crowd;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.exception.CrowdException;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;

import hoststub.platform.StubUserAccessor;

/** The host's older user API as a view over the UserStore. */
public class StoreUserManager implements UserManager {
    private final UserStore store;

    public StoreUserManager(UserStore store) {
        this.store = store;
    }

    @Override
    public User getUser(String name) {
        StoredUser u = store.resolveUser(name);
        return u == null ? null : new StubUserAccessor.StoreUser(u.getName(), u.getDisplayName(), u.getEmailAddress());
    }

    @Override
    public void saveUser(User user) {
        StoredUser current = store.resolveUser(user.getName());
        if (current == null) {
            throw new IllegalArgumentException("No user " + user.getName());
        }
        UserTemplateWithAttributes template = new UserTemplateWithAttributes(current.getName(), current.getDirectoryId());
        template.setFirstName(current.getFirstName());
        template.setLastName(current.getLastName());
        template.setDisplayName(user.getFullName());
        template.setEmailAddress(user.getEmail());
        template.setActive(current.isActive());
        try {
            store.updateUser(current.getDirectoryId(), template);
        } catch (CrowdException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public boolean isCreative() {
        for (Directory d : store.getDirectories()) {
            if (d.isActive() && d.getAllowedOperations().contains(OperationType.CREATE_USER)) {
                return true;
            }
        }
        return false;
    }
}
