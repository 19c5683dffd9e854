// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.confluence.security.access;

/** What a user (or, for no user, an anonymous visitor) may do with the application. */
public enum AccessStatus {
    LICENSED_ACCESS,
    UNLICENSED_AUTHENTICATED_ACCESS,
    ANONYMOUS_ACCESS,
    NO_ACCESS;

    public boolean canUseConfluence() {
        return this == LICENSED_ACCESS;
    }

    public boolean hasAnonymousAccess() {
        return this == ANONYMOUS_ACCESS;
    }

    public boolean hasUnlicensedAuthenticatedAccess() {
        return this == UNLICENSED_AUTHENTICATED_ACCESS;
    }
}
