// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.integration.rest.entity;

/** The error answer of the Crowd REST protocol. */
public class ErrorEntity {
    public enum ErrorReason {
        /**
         * Only two reasons exist here; Crowd's enum has many more.
         */
        USER_NOT_FOUND, GROUP_NOT_FOUND
    }
}
