// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.exception;

import com.atlassian.crowd.model.group.Group;

/** The group cannot be created as given (for example, a group of that name exists). */
public class InvalidGroupException extends CrowdException {
    private final Group group;

    public InvalidGroupException(Group group, String message) {
        super(message);
        this.group = group;
    }

    public Group getGroup() {
        return group;
    }
}
