// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.model.authentication;

import com.atlassian.crowd.embedded.api.PasswordCredential;

/** Who asks for a single sign-on token, with what credential, for which application. */
public class UserAuthenticationContext {
    private final String name;

    /**
     * Only the name is kept; the real class also keeps and returns credential, factors and
     * application.
     */
    public UserAuthenticationContext(String name, PasswordCredential credential, ValidationFactor[] validationFactors,
                                     String application) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
