package org.obredor.atlaskerb.connector.model.filters;

import java.util.Collections;
import java.util.Set;

/**
 * Selects the users a connector hands on by the groups they are members of.
 */
public class UserMembershipFilter extends ConnectorFilter {

    /**
     * Shared ALL-mode instance. Its include and exclude sets are empty and cannot be added to.
     */
    public static final UserMembershipFilter ALL = new UserMembershipFilter(SelectionMode.ALL, Collections.emptySet(), Collections.emptySet());

    public UserMembershipFilter(SelectionMode mode, Set<String> includedGroups, Set<String> excludedGroups) {
        super(mode, includedGroups, excludedGroups);
    }
}
