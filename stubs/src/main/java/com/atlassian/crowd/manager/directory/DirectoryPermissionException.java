// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.manager.directory;

/** The directory does not allow the operation (see its allowed operations). */
public class DirectoryPermissionException extends com.atlassian.crowd.exception.CrowdException {
    public DirectoryPermissionException(String message) {
        super(message);
    }
}
