// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.exception;

public class NestedGroupsNotSupportedException extends CrowdException {
    public NestedGroupsNotSupportedException(String message) {
        super(message);
    }
}
