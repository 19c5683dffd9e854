/*
 * Fixed outcome of searching one directory for a username, built only through three factories that
 * decide which fields are null. The three checks read that pattern back: a principal without a
 * profile means inactive, neither means not found, both means resolved.
 */
package org.obredor.atlaskerb.identityproviders;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.sal.api.user.UserProfile;

import org.obredor.atlaskerb.PrincipalEntry;

/**
 * Contains result of a username search
 */
public class UsernameSearchResult {
    private final Directory directory;
    private final PrincipalEntry resolvedUserPrincipalEntry;
    private final UserProfile userProfile;

    private UsernameSearchResult(Directory directory, PrincipalEntry resolvedUserPrincipalEntry, UserProfile userProfile) {
        this.directory = directory;
        this.resolvedUserPrincipalEntry = resolvedUserPrincipalEntry;
        this.userProfile = userProfile;
    }

    public static UsernameSearchResult inactive(Directory directory, PrincipalEntry principalEntry) {
        return new UsernameSearchResult(directory, principalEntry, null);
    }

    public static UsernameSearchResult notFound(Directory directory) {
        return new UsernameSearchResult(directory, null, null);
    }

    /**
     * Passing a null profile here makes the result read as inactive rather than resolved.
     */
    public static UsernameSearchResult resolved(Directory directory, PrincipalEntry principalEntry, UserProfile userProfile) {
        return new UsernameSearchResult(directory, principalEntry, userProfile);
    }

    public Directory getDirectory() {
        return directory;
    }

    public PrincipalEntry getResolvedUserPrincipalEntry() {
        return resolvedUserPrincipalEntry;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    /**
     * Every state also requires a non-null directory, so a result built with a null directory
     * reports false from all three checks.
     */
    public boolean isInactive() {
        return directory != null && resolvedUserPrincipalEntry != null && userProfile == null;
    }

    public boolean isNotFound() {
        return directory != null && resolvedUserPrincipalEntry == null && userProfile == null;
    }

    public boolean isResolved() {
        return directory != null && resolvedUserPrincipalEntry != null && userProfile != null;
    }
}
