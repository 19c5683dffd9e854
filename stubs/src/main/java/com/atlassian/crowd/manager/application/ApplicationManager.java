// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.manager.application;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.model.application.Application;

import java.util.Set;

/** The host's applications and which directories (with which operations) each one uses. */
public interface ApplicationManager {
    Application findByName(String name) throws ApplicationNotFoundException;

    void addDirectoryMapping(Application application, Directory directory, boolean allowAllToAuthenticate,
                             OperationType... operationTypes)
            throws ApplicationNotFoundException, DirectoryNotFoundException;

    void updateDirectoryMapping(Application application, Directory directory, boolean allowAllToAuthenticate,
                                Set<OperationType> operationTypes)
            throws ApplicationNotFoundException, DirectoryNotFoundException;

    void removeDirectoryFromApplication(Directory directory, Application application) throws ApplicationManagerException;
}
