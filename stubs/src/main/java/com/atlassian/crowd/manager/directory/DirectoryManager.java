// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationInformation;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.DirectoryCurrentlySynchronisingException;
import com.atlassian.crowd.exception.DirectoryInstantiationException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidCredentialException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.InvalidMembershipException;
import com.atlassian.crowd.exception.InvalidUserException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.NestedGroupsNotSupportedException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.ReadOnlyGroupException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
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

/** Directories and the users, groups and memberships of one directory, addressed by its id. */
public interface DirectoryManager {
    List<Directory> findAllDirectories();

    Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException;

    Directory addDirectory(Directory directory) throws DirectoryInstantiationException;

    Directory updateDirectory(Directory directory) throws DirectoryNotFoundException;

    void removeDirectory(Directory directory) throws DirectoryNotFoundException, DirectoryCurrentlySynchronisingException;

    DirectorySynchronisationInformation getDirectorySynchronisationInformation(long directoryId)
            throws DirectoryNotFoundException, DirectoryInstantiationException;

    User findUserByName(long directoryId, String userName)
            throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    UserWithAttributes findUserWithAttributesByName(long directoryId, String userName)
            throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    Group findGroupByName(long directoryId, String groupName)
            throws DirectoryNotFoundException, GroupNotFoundException, OperationFailedException;

    GroupWithAttributes findGroupWithAttributesByName(long directoryId, String groupName)
            throws DirectoryNotFoundException, GroupNotFoundException, OperationFailedException;

    <T> List<T> searchUsers(long directoryId, EntityQuery<T> query)
            throws DirectoryNotFoundException, OperationFailedException;

    <T> List<T> searchGroups(long directoryId, EntityQuery<T> query)
            throws DirectoryNotFoundException, OperationFailedException;

    <T> List<T> searchDirectGroupRelationships(long directoryId, MembershipQuery<T> query)
            throws DirectoryNotFoundException, OperationFailedException;

    <T> List<T> searchNestedGroupRelationships(long directoryId, MembershipQuery<T> query)
            throws DirectoryNotFoundException, OperationFailedException;

    UserWithAttributes addUser(long directoryId, UserTemplateWithAttributes user, PasswordCredential credential)
            throws InvalidCredentialException, InvalidUserException, DirectoryPermissionException,
            DirectoryNotFoundException, OperationFailedException, UserAlreadyExistsException;

    User updateUser(long directoryId, UserTemplateWithAttributes user)
            throws DirectoryNotFoundException, UserNotFoundException, DirectoryPermissionException,
            InvalidUserException, OperationFailedException;

    User renameUser(long directoryId, String oldName, String newName)
            throws DirectoryNotFoundException, UserNotFoundException, InvalidUserException,
            DirectoryPermissionException, OperationFailedException, UserAlreadyExistsException;

    void storeUserAttributes(long directoryId, String userName, Map<String, Set<String>> attributes)
            throws DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, UserNotFoundException;

    void removeUserAttributes(long directoryId, String userName, String attributeName)
            throws DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, UserNotFoundException;

    void removeUser(long directoryId, String userName)
            throws DirectoryNotFoundException, UserNotFoundException, DirectoryPermissionException, OperationFailedException;

    Group addGroup(long directoryId, GroupTemplate group)
            throws InvalidGroupException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException;

    Group renameGroup(long directoryId, String oldName, String newName)
            throws GroupNotFoundException, DirectoryNotFoundException, DirectoryPermissionException,
            InvalidGroupException, OperationFailedException;

    void storeGroupAttributes(long directoryId, String groupName, Map<String, Set<String>> attributes)
            throws DirectoryPermissionException, GroupNotFoundException, DirectoryNotFoundException, OperationFailedException;

    void removeGroup(long directoryId, String groupName)
            throws GroupNotFoundException, DirectoryNotFoundException, DirectoryPermissionException,
            ReadOnlyGroupException, OperationFailedException;

    void addUserToGroup(long directoryId, String userName, String groupName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException,
            GroupNotFoundException, OperationFailedException, ReadOnlyGroupException, MembershipAlreadyExistsException;

    void addGroupToGroup(long directoryId, String childGroup, String parentGroup)
            throws DirectoryPermissionException, DirectoryNotFoundException, GroupNotFoundException,
            InvalidMembershipException, NestedGroupsNotSupportedException, OperationFailedException,
            ReadOnlyGroupException, MembershipAlreadyExistsException;

    void removeUserFromGroup(long directoryId, String userName, String groupName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException,
            GroupNotFoundException, MembershipNotFoundException, OperationFailedException, ReadOnlyGroupException;

    void removeGroupFromGroup(long directoryId, String childGroup, String parentGroup)
            throws DirectoryPermissionException, DirectoryNotFoundException, GroupNotFoundException,
            InvalidMembershipException, MembershipNotFoundException, OperationFailedException, ReadOnlyGroupException;
}
