// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.embedded.api;

/** A password given when a user is created; NONE creates the user without one. */
public final class PasswordCredential {
    public static final PasswordCredential NONE = new PasswordCredential(null);

    private final String credential;

    public PasswordCredential(String credential) {
        this.credential = credential;
    }

    public String getCredential() {
        return credential;
    }
}
