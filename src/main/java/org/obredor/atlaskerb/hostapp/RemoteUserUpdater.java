package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;

/**
 * Refreshes the host's cached copy of a user from the remote directory the user comes from.
 */
public interface RemoteUserUpdater {
    /**
     * Callers must handle each declared failure separately: user not found, inactive account, or a
     * failed operation.
     */
    void updateUser(String username, Directory directory, HostApp hostApp)
            throws OperationFailedException, UserNotFoundException, InactiveAccountException;
}
