/*
 * Refreshes the locally cached copy of a user from the directory behind its caching directory.
 * updateUser sets the thread's context class loader to the one that loaded CrowdService, runs
 * doUpdateUser, and restores the previous loader afterwards. doUpdateUser loads the caching
 * directory instance and asks the host app for the directory that holds the user. It then reads
 * the user from there and writes it back into the cache.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.RemoteCrowdDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DbCachingRemoteDirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultRemoteUserUpdater implements  RemoteUserUpdater {

    private static final Logger log = LoggerFactory.getLogger(DefaultRemoteUserUpdater.class);

    final DbCachingRemoteDirectoryInstanceLoader instanceLoader;

    public DefaultRemoteUserUpdater(DbCachingRemoteDirectoryInstanceLoader instanceLoader) {
        this.instanceLoader = instanceLoader;
    }

    @Override
    public final void updateUser(String username, Directory directory, HostApp hostApp) throws OperationFailedException, UserNotFoundException, InactiveAccountException {
        Thread ct = Thread.currentThread();
        ClassLoader oldCcl = ct.getContextClassLoader();
        try {

            ct.setContextClassLoader(CrowdService.class.getClassLoader());
            doUpdateUser(username, directory, hostApp);

        } finally {
            // Restored in finally, so the caller's thread gets its loader back even when the
            // update throws.
            ct.setContextClassLoader(oldCcl);
        }

    }

    void doUpdateUser(String username, Directory directory, HostApp hostApp) throws OperationFailedException, UserNotFoundException, InactiveAccountException {
        // The loader's result is cast directly, so any directory that is not a
        // DbCachingRemoteDirectory fails with ClassCastException.
        DbCachingRemoteDirectory directoryInstance = (DbCachingRemoteDirectory) instanceLoader.getDirectory(directory);
        RemoteDirectory authoritativeDirectory = hostApp.getAuthorativeDirectory(directoryInstance);

        User remoteUser = null;
        // Crowd directories are read through userAuthenticated, and a failing call is only logged,
        // leaving remoteUser null so the cache is untouched; other types use findUserByName, whose
        // exceptions propagate.
        if(directory.getType() == DirectoryType.CROWD) {
            try {
                log.debug("Calling userAuthenticated() for {} in Crowd directory {}", username, directory.getName());
                RemoteCrowdDirectory remoteCrowdDirectory = (RemoteCrowdDirectory) authoritativeDirectory;
                remoteUser = remoteCrowdDirectory.userAuthenticated(username);
            } catch (OperationFailedException e) {
                // Both branches log at warn, but the stack trace is attached only when debug
                // logging is on.
                if(log.isDebugEnabled()) {
                    log.warn("Could not authenticate '{}' in '{}'. Not updating account.", username, directory.getName(), e);
                } else {
                    log.warn("Could not authenticate '{}' in '{}'. Not updating account: {}", username, directory.getName(), e.getMessage());
                }
            }
        } else {
            remoteUser = authoritativeDirectory.findUserByName(username);
        }

        // Writes to the cache only when a remote user was obtained.
        if(remoteUser != null) {
            directoryInstance.updateUserFromRemoteDirectory(remoteUser);
        }
    }
}
