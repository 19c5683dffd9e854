// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.directory.loader;

import com.atlassian.crowd.directory.DelegatedAuthenticationDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.embedded.api.Directory;

import hoststub.crowd.UserStore;

/** Makes the running instance of a delegated-authentication directory. */
public class DelegatedAuthenticationDirectoryInstanceLoader {
    private final UserStore store;

    public DelegatedAuthenticationDirectoryInstanceLoader(UserStore store) {
        this.store = store;
    }

    public RemoteDirectory getDirectory(Directory directory) {
        return new DelegatedAuthenticationDirectory(store, directory);
    }
}
