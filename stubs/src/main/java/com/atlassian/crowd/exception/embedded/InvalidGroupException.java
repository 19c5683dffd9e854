// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.exception.embedded;

/** CrowdService could not create the group (for example, it exists already). */
public class InvalidGroupException extends Exception {
    public InvalidGroupException(String message) {
        super(message);
    }

    public InvalidGroupException(String message, Throwable cause) {
        super(message, cause);
    }
}
