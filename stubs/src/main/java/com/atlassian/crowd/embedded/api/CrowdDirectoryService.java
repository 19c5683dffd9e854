// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.exception.DirectoryInstantiationException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;

import java.util.List;

public interface CrowdDirectoryService {
    List<Directory> findAllDirectories();

    /** Null when there is no directory with this id. */
    Directory findDirectoryById(long directoryId);

    Directory addDirectory(Directory directory);

    Directory updateDirectory(Directory directory);

    DirectorySynchronisationInformation getDirectorySynchronisationInformation(long directoryId)
            throws DirectoryInstantiationException, DirectoryNotFoundException;

    void synchroniseDirectory(long directoryId);
}
