// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.exception;

public class UserNotFoundException extends CrowdException {
    private final String userName;

    public UserNotFoundException(String userName) {
        super("User <" + userName + "> does not exist");
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
