// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.manager.application;

public class ApplicationManagerException extends com.atlassian.crowd.exception.CrowdException {
    public ApplicationManagerException(String message) {
        super(message);
    }

    public ApplicationManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
