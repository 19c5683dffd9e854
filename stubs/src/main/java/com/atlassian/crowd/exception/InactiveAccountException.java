// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.exception;

/** Authentication of a user whose account is deactivated. */
public class InactiveAccountException extends FailedAuthenticationException {
    public InactiveAccountException(String message) {
        super(message);
    }
}
