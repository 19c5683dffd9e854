// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.embedded.api;

/** What the host offers to users it creates. */
public interface UserCapabilities {
    boolean canResetPassword();
}
