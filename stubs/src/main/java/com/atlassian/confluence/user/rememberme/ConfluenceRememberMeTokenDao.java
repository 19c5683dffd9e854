// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.confluence.user.rememberme;

public interface ConfluenceRememberMeTokenDao {
    /** Removes every user's remember-me tokens. */
    void removeAll();
}
