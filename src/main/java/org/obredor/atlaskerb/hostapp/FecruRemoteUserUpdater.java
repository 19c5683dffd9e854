/*
 * Refreshes a user's cached record in a DB-caching remote directory from that directory's
 * authoritative source. doUpdateUser loads the live directory instance through the inherited
 * loader, asks the HostApp for the authoritative remote directory behind the cache, finds the user
 * there by name, and writes the result back into the cache.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.loader.DbCachingRemoteDirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;

public class FecruRemoteUserUpdater extends DefaultRemoteUserUpdater {

	public FecruRemoteUserUpdater(DbCachingRemoteDirectoryInstanceLoader directoryInstanceLoader) {
		super(directoryInstanceLoader);
	}

	@Override
	void doUpdateUser(String username, Directory directory, HostApp hostApp) throws OperationFailedException, UserNotFoundException {
		// The cast assumes the directory loads as a DbCachingRemoteDirectory; any other type fails
		// with ClassCastException.
		DbCachingRemoteDirectory directoryInstance = (DbCachingRemoteDirectory) instanceLoader.getDirectory(directory);
		User remoteUser = hostApp.getAuthorativeDirectory(directoryInstance).findUserByName(username);
		directoryInstance.updateUserFromRemoteDirectory(remoteUser);
	}

}
