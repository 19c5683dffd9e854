// Stand-in for the host's internal API, written for this project from the plug-in's callers.
package com.atlassian.stash.internal.spring.security;

import java.util.Map;

/** The code host's record of a signed-in user in the HTTP session: the user's id and the sign-in's attributes. */
public class AuthenticatedUserState {
    private final int userId;
    private final Map<String, Object> attributes;

    public AuthenticatedUserState(int userId, Map<String, Object> attributes) {
        this.userId = userId;
        this.attributes = Map.copyOf(attributes);
    }
}
