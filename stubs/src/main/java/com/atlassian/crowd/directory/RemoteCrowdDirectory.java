// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.service.client.CrowdClient;

import hoststub.crowd.StoreBackedDirectory;
import hoststub.crowd.UserStore;

/**
 * A directory on a remote Crowd server. Here the remote side is the same store: its users are the
 * users of this directory, and its single sign-on sessions are kept in the store.
 */
public class RemoteCrowdDirectory extends StoreBackedDirectory {
    public RemoteCrowdDirectory(UserStore store, Directory directory) {
        super(store, directory);
    }

    /** Tells the remote server the user has logged in; answers the user as the server has it. */
    public User userAuthenticated(String name) throws OperationFailedException, UserNotFoundException, InactiveAccountException {
        User user = findUserByName(name);
        if (!user.isActive()) {
            throw new InactiveAccountException("Account with name <" + name + "> is inactive");
        }
        return user;
    }

    public CrowdClient getCrowdClient() {
        return new CrowdClient() {
            @Override
            public String authenticateSSOUserWithoutValidatingPassword(UserAuthenticationContext context)
                    throws InactiveAccountException, InvalidAuthenticationException, OperationFailedException {
                try {
                    return store.openSsoToken(userAuthenticated(context.getName()).getName());
                } catch (UserNotFoundException e) {
                    throw new InvalidAuthenticationException(e.getMessage(), e);
                }
            }

            @Override
            public void invalidateSSOToken(String token) {
                store.closeSsoToken(token);
            }
        };
    }
}
