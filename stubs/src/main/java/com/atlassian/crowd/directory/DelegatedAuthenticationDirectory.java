// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;

import hoststub.crowd.StoreBackedDirectory;
import hoststub.crowd.UserStore;

/**
 * A directory whose users log in against an LDAP server and are copied into the host. Here the
 * LDAP side is the same store, so a user is "copied" when it exists there.
 */
public class DelegatedAuthenticationDirectory extends StoreBackedDirectory {
    public DelegatedAuthenticationDirectory(UserStore store, Directory directory) {
        super(store, directory);
    }

    /** Brings the user of this name from LDAP into the host; UserNotFoundException when LDAP has none. */
    public User addOrUpdateLdapUser(String name) throws UserNotFoundException, OperationFailedException {
        return findUserByName(name);
    }
}
