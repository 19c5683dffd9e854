/*
 * Bundles the username, name and email properties needed to create or update a user;
 * ResponseEvaluator sets its username value.
 */
package org.obredor.atlaskerb.identityproviders;

public class UserRecipe {
    private final UserProperty username;
    private final UserProperty name;
    private final UserProperty email;

    public UserRecipe(UserProperty username, UserProperty name, UserProperty email) {
        this.username = username;
        this.name = name;
        this.email = email;
    }

    public UserProperty getEmail() {
        return email;
    }

    public UserProperty getName() {
        return name;
    }

    public UserProperty getUsername() {
        return username;
    }

    /**
     * Only checks that the three properties exist, not that their values are set.
     */
    public boolean isComplete() {
        return username != null && email != null && name != null;
    }
}
