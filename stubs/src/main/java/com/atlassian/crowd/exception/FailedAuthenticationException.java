// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.exception;

public class FailedAuthenticationException extends CrowdException {
    public FailedAuthenticationException(String message) {
        super(message);
    }

    public FailedAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
