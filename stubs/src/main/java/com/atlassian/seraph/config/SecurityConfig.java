// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.seraph.config;

import com.atlassian.seraph.auth.Authenticator;

import java.util.List;

public interface SecurityConfig {
    Authenticator getAuthenticator();

    /** Whether a login starts a new HTTP session (carrying the old attributes over). */
    boolean isInvalidateSessionOnLogin();

    /** Session attributes not carried over when the session is renewed on login. */
    List<String> getInvalidateSessionExcludeList();
}
