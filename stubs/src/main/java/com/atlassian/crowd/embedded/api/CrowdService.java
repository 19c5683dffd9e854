// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.exception.FailedAuthenticationException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;

/**
 * The host's user service over all active directories in order: a name resolves to the user or
 * group of the first directory that has it. Look-ups answer null when nothing is found.
 */
public interface CrowdService {
    User getUser(String name);

    Group getGroup(String name);

    /** Throws InactiveAccountException (a FailedAuthenticationException) for an inactive user. */
    User authenticate(String name, String password) throws FailedAuthenticationException;

    boolean isUserMemberOfGroup(String userName, String groupName);

    Group addGroup(Group group) throws InvalidGroupException, OperationNotPermittedException;

    void addUserToGroup(User user, Group group) throws OperationNotPermittedException;

    void removeUserFromGroup(User user, Group group) throws OperationNotPermittedException;

    User updateUser(User user) throws UserNotFoundException, OperationNotPermittedException;

    UserCapabilities getCapabilitiesForNewUsers();
}
