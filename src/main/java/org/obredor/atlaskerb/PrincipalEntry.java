/*
 * Pairs the outcome of a user lookup with the principal that was found, if any.
 */
package org.obredor.atlaskerb;

import java.security.Principal;
import java.util.Optional;

public class PrincipalEntry {

    public enum UserState {FOUND, NOT_FOUND, INACTIVE}

    private Principal principal;
    private final UserState searchResultState;

    /**
     * A null principal is rejected only together with FOUND; NOT_FOUND and INACTIVE accept null.
     * The rule is checked here at construction, not in setPrincipal.
     */
    public PrincipalEntry(Principal principal, UserState searchResult) {
        if (null == principal && searchResult == UserState.FOUND) {
            throw new IllegalStateException("PrincipalEntry for an active user with null principal set. Null principal is only allowed when user is inactive");
        }
        this.principal = principal;
        this.searchResultState = searchResult;
    }

    /**
     * Wrapped in Optional so callers must handle the null that non-FOUND states allow.
     */
    public Optional<Principal> getPrincipal() {
        return Optional.ofNullable(principal);
    }

    public void setPrincipal(Principal principal) {
        this.principal = principal;
    }

    public UserState getUserState() {
        return searchResultState;
    }
}
