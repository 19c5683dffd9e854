// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.user;

/** The host's older user API. */
public interface UserManager {
    /** Null when there is no such user. */
    User getUser(String name);

    /** Stores the full name and email of the user. */
    void saveUser(User user);

    /** Whether new users can be created. */
    boolean isCreative();
}
