// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.embedded.api;

/** What a directory lets the host change in it. */
public enum OperationType {
    /**
     * Crowd's enum also has role operations, which this stub leaves out.
     */
    CREATE_USER, UPDATE_USER, UPDATE_USER_ATTRIBUTE, DELETE_USER,
    CREATE_GROUP, UPDATE_GROUP, UPDATE_GROUP_ATTRIBUTE, DELETE_GROUP
}
