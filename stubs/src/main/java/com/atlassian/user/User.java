// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.user;

/** A user as the host's older user API sees it. */
public interface User {
    String getName();

    String getFullName();

    String getEmail();
}
