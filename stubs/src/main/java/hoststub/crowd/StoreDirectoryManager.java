// Stand-in for the host's user directory, written for this project from the plug-in's callers.
package hoststub.crowd;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationInformation;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.DirectoryInstantiationException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.InvalidMembershipException;
import com.atlassian.crowd.exception.InvalidUserException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** The host's DirectoryManager over the UserStore. */
public class StoreDirectoryManager implements DirectoryManager {
    private final UserStore store;

    public StoreDirectoryManager(UserStore store) {
        this.store = store;
    }

    @Override
    public List<Directory> findAllDirectories() {
        return store.getDirectories();
    }

    @Override
    public Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException {
        return store.getDirectory(directoryId);
    }

    @Override
    public Directory addDirectory(Directory directory) throws DirectoryInstantiationException {
        if (directory.getName() == null || directory.getType() == null) {
            throw new DirectoryInstantiationException("A directory needs a name and a type");
        }
        return store.addDirectory(directory);
    }

    @Override
    public Directory updateDirectory(Directory directory) throws DirectoryNotFoundException {
        return store.updateDirectory(directory);
    }

    @Override
    public void removeDirectory(Directory directory) throws DirectoryNotFoundException {
        store.removeDirectory(directory.getId());
    }

    @Override
    public DirectorySynchronisationInformation getDirectorySynchronisationInformation(long directoryId)
            throws DirectoryNotFoundException {
        return store.getSynchronisationInformation(directoryId);
    }

    @Override
    public User findUserByName(long directoryId, String userName) throws DirectoryNotFoundException, UserNotFoundException {
        return store.findUser(directoryId, userName);
    }

    @Override
    public UserWithAttributes findUserWithAttributesByName(long directoryId, String userName)
            throws DirectoryNotFoundException, UserNotFoundException {
        return store.findUser(directoryId, userName);
    }

    @Override
    public Group findGroupByName(long directoryId, String groupName) throws DirectoryNotFoundException, GroupNotFoundException {
        return store.findGroup(directoryId, groupName);
    }

    @Override
    public GroupWithAttributes findGroupWithAttributesByName(long directoryId, String groupName)
            throws DirectoryNotFoundException, GroupNotFoundException {
        return store.findGroup(directoryId, groupName);
    }

    @Override
    public <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException {
        return store.searchUsers(directoryId, query);
    }

    @Override
    public <T> List<T> searchGroups(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException {
        return store.searchGroups(directoryId, query);
    }

    @Override
    public <T> List<T> searchDirectGroupRelationships(long directoryId, MembershipQuery<T> query)
            throws DirectoryNotFoundException {
        return store.searchMemberships(directoryId, query, false);
    }

    @Override
    public <T> List<T> searchNestedGroupRelationships(long directoryId, MembershipQuery<T> query)
            throws DirectoryNotFoundException {
        return store.searchMemberships(directoryId, query, true);
    }

    @Override
    public UserWithAttributes addUser(long directoryId, UserTemplateWithAttributes user, PasswordCredential credential)
            throws InvalidUserException, DirectoryPermissionException, DirectoryNotFoundException, UserAlreadyExistsException {
        // The credential's encrypted flag is ignored here: its text is kept as given and is later
        // compared with the password as is by UserStore.authenticate, whereas Crowd's internal
        // directory hashes a credential that is not marked as encrypted before storing it.
        String password = credential == null ? null : credential.getCredential();
        return store.addUser(directoryId, user, user.getAttributes(), password);
    }

    @Override
    public User updateUser(long directoryId, UserTemplateWithAttributes user)
            throws DirectoryNotFoundException, UserNotFoundException, DirectoryPermissionException {
        return store.updateUser(directoryId, user);
    }

    @Override
    public User renameUser(long directoryId, String oldName, String newName)
            throws DirectoryNotFoundException, UserNotFoundException, InvalidUserException,
            DirectoryPermissionException, UserAlreadyExistsException {
        return store.renameUser(directoryId, oldName, newName);
    }

    @Override
    public void storeUserAttributes(long directoryId, String userName, Map<String, Set<String>> attributes)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException {
        store.storeUserAttributes(directoryId, userName, attributes);
    }

    @Override
    public void removeUserAttributes(long directoryId, String userName, String attributeName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException {
        store.removeUserAttribute(directoryId, userName, attributeName);
    }

    @Override
    public void removeUser(long directoryId, String userName)
            throws DirectoryNotFoundException, UserNotFoundException, DirectoryPermissionException {
        store.removeUser(directoryId, userName);
    }

    @Override
    public Group addGroup(long directoryId, GroupTemplate group)
            throws InvalidGroupException, DirectoryPermissionException, DirectoryNotFoundException {
        return store.addGroup(directoryId, group);
    }

    @Override
    public Group renameGroup(long directoryId, String oldName, String newName)
            throws GroupNotFoundException, DirectoryNotFoundException, DirectoryPermissionException, InvalidGroupException {
        return store.renameGroup(directoryId, oldName, newName);
    }

    @Override
    public void storeGroupAttributes(long directoryId, String groupName, Map<String, Set<String>> attributes)
            throws DirectoryPermissionException, GroupNotFoundException, DirectoryNotFoundException {
        store.storeGroupAttributes(directoryId, groupName, attributes);
    }

    @Override
    public void removeGroup(long directoryId, String groupName)
            throws GroupNotFoundException, DirectoryNotFoundException, DirectoryPermissionException {
        store.removeGroup(directoryId, groupName);
    }

    @Override
    public void addUserToGroup(long directoryId, String userName, String groupName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException,
            GroupNotFoundException, MembershipAlreadyExistsException {
        store.addUserToGroup(directoryId, userName, groupName);
    }

    @Override
    public void addGroupToGroup(long directoryId, String childGroup, String parentGroup)
            throws DirectoryPermissionException, DirectoryNotFoundException, GroupNotFoundException,
            InvalidMembershipException, MembershipAlreadyExistsException {
        store.addGroupToGroup(directoryId, childGroup, parentGroup);
    }

    @Override
    public void removeUserFromGroup(long directoryId, String userName, String groupName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException,
            GroupNotFoundException, MembershipNotFoundException {
        store.removeUserFromGroup(directoryId, userName, groupName);
    }

    @Override
    public void removeGroupFromGroup(long directoryId, String childGroup, String parentGroup)
            throws DirectoryPermissionException, DirectoryNotFoundException, GroupNotFoundException,
            MembershipNotFoundException {
        store.removeGroupFromGroup(directoryId, childGroup, parentGroup);
    }
}
