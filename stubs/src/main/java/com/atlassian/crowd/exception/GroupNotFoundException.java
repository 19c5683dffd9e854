// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.exception;

public class GroupNotFoundException extends CrowdException {
    private final String groupName;

    public GroupNotFoundException(String groupName) {
        super("Group <" + groupName + "> does not exist");
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }
}
