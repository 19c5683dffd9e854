// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.seraph.auth;

/** The host's login mechanism. */
public interface Authenticator {
}
