// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;

import hoststub.crowd.StoreBackedDirectory;
import hoststub.crowd.UserStore;

/** A directory whose users the host caches from a remote (authoritative) directory. */
public class DbCachingRemoteDirectory extends StoreBackedDirectory {
    public DbCachingRemoteDirectory(UserStore store, Directory directory) {
        super(store, directory);
    }

    /** The remote directory: a remote Crowd directory for CROWD directories. */
    public RemoteDirectory getAuthoritativeDirectory() {
        // Non-Crowd types get an InternalDirectory here; the library answers the remote directory
        // it wraps.
        if (directory.getType() == DirectoryType.CROWD) {
            return new RemoteCrowdDirectory(store, directory);
        }
        return new InternalDirectory(store, directory);
    }

    /** Copies the remote user's names, email and active state into the cached user. */
    public void updateUserFromRemoteDirectory(User remoteUser) throws OperationFailedException, UserNotFoundException {
        try {
            store.updateUserFromRemote(directory.getId(), remoteUser);
        } catch (DirectoryNotFoundException e) {
            throw new OperationFailedException(e.getMessage(), e);
        }
    }
}
