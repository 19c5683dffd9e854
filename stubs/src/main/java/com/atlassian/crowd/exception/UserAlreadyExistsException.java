// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.exception;

public class UserAlreadyExistsException extends CrowdException {
    private final String userName;

    public UserAlreadyExistsException(long directoryId, String userName) {
        super("User <" + userName + "> already exists in directory " + directoryId);
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
