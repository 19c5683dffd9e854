// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.directory;

import com.atlassian.crowd.embedded.api.Directory;

import hoststub.crowd.StoreBackedDirectory;
import hoststub.crowd.UserStore;

/** The host's own user directory, kept in the store. */
public class InternalDirectory extends StoreBackedDirectory {
    public InternalDirectory(UserStore store, Directory directory) {
        super(store, directory);
    }
}
