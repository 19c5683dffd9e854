// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.exception;

public class ReadOnlyGroupException extends CrowdException {
    public ReadOnlyGroupException(String message) {
        super(message);
    }
}
