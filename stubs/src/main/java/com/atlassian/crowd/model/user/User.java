// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.model.user;

/** A user of one directory. */
public interface User extends com.atlassian.crowd.embedded.api.User {
    String getFirstName();

    String getLastName();
}
