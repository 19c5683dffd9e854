// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.exception;

/** Base of the checked exceptions of the user directory. */
public class CrowdException extends Exception {
    public CrowdException(String message) {
        super(message);
    }

    public CrowdException(String message, Throwable cause) {
        super(message, cause);
    }
}
