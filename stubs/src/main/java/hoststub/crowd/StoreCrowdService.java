// Stand-in for the host's user directory, written for this project from the plug-in's callers.
package hoststub.crowd;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserCapabilities;
import com.atlassian.crowd.exception.CrowdException;
import com.atlassian.crowd.exception.FailedAuthenticationException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;

/**
 * The host's CrowdService over the UserStore: a name means the user or group of the first active
 * directory that has it. New groups go to the first active directory that may create groups;
 * memberships are changed in the user's directory.
 */
public class StoreCrowdService implements CrowdService {
    private final UserStore store;

    public StoreCrowdService(UserStore store) {
        this.store = store;
    }

    @Override
    public User getUser(String name) {
        return store.resolveUser(name);
    }

    @Override
    public Group getGroup(String name) {
        return store.resolveGroup(name);
    }

    @Override
    public User authenticate(String name, String password) throws FailedAuthenticationException {
        return store.authenticate(name, password);
    }

    @Override
    public boolean isUserMemberOfGroup(String userName, String groupName) {
        StoredUser user = store.resolveUser(userName);
        return user != null && store.isUserMemberOfGroup(user.getDirectoryId(), userName, groupName);
    }

    @Override
    public Group addGroup(Group group) throws InvalidGroupException, OperationNotPermittedException {
        if (store.resolveGroup(group.getName()) != null) {
            throw new InvalidGroupException("Group <" + group.getName() + "> already exists");
        }
        CrowdException last = null;
        for (long directoryId : store.activeDirectoryIds()) {
            try {
                return store.addGroup(directoryId, new GroupTemplate(group.getName(), directoryId, GroupType.GROUP));
            } catch (DirectoryPermissionException e) {
                last = e;
            } catch (CrowdException e) {
                throw new InvalidGroupException(e.getMessage(), e);
            }
        }
        throw new OperationNotPermittedException("No directory may create group <" + group.getName() + ">", last);
    }

    @Override
    public void addUserToGroup(User user, Group group) throws OperationNotPermittedException {
        long directoryId = directoryOf(user);
        try {
            store.addUserToGroup(directoryId, user.getName(), group.getName());
        } catch (MembershipAlreadyExistsException e) {
            // already a member: nothing to do
        } catch (UserNotFoundException | GroupNotFoundException e) {
            throw new com.atlassian.crowd.exception.runtime.OperationFailedException(e.getMessage(), e);
        } catch (CrowdException e) {
            throw new OperationNotPermittedException(e.getMessage(), e);
        }
    }

    @Override
    public void removeUserFromGroup(User user, Group group) throws OperationNotPermittedException {
        long directoryId = directoryOf(user);
        try {
            store.removeUserFromGroup(directoryId, user.getName(), group.getName());
        } catch (MembershipNotFoundException e) {
            // not a member: nothing to do
        } catch (UserNotFoundException | GroupNotFoundException e) {
            throw new com.atlassian.crowd.exception.runtime.OperationFailedException(e.getMessage(), e);
        } catch (CrowdException e) {
            throw new OperationNotPermittedException(e.getMessage(), e);
        }
    }

    /**
     * Updates the display name, email and active state of the user (in the user's directory); first
     * and last name change only when given.
     */
    @Override
    public User updateUser(User user) throws UserNotFoundException, OperationNotPermittedException {
        StoredUser current = store.resolveUser(user.getName());
        if (current == null) {
            throw new UserNotFoundException(user.getName());
        }
        UserTemplateWithAttributes template = new UserTemplateWithAttributes(user.getName(), current.getDirectoryId());
        template.setFirstName(current.getFirstName());
        template.setLastName(current.getLastName());
        if (user instanceof com.atlassian.crowd.model.user.User) {
            com.atlassian.crowd.model.user.User given = (com.atlassian.crowd.model.user.User) user;
            if (given.getFirstName() != null) {
                template.setFirstName(given.getFirstName());
            }
            if (given.getLastName() != null) {
                template.setLastName(given.getLastName());
            }
        }
        template.setDisplayName(user.getDisplayName());
        template.setEmailAddress(user.getEmailAddress());
        template.setActive(user.isActive());
        try {
            return store.updateUser(current.getDirectoryId(), template);
        } catch (UserNotFoundException e) {
            throw e;
        } catch (CrowdException e) {
            throw new OperationNotPermittedException(e.getMessage(), e);
        }
    }

    /** Users created here get no e-mail to set their password, so they cannot reset it that way. */
    @Override
    public UserCapabilities getCapabilitiesForNewUsers() {
        return () -> false;
    }

    private long directoryOf(User user) {
        StoredUser resolved = store.resolveUser(user.getName());
        return resolved != null ? resolved.getDirectoryId() : user.getDirectoryId();
    }
}
