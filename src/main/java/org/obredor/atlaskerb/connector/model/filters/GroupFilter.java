package org.obredor.atlaskerb.connector.model.filters;

import java.util.Collections;
import java.util.Set;

/**
 * Selects the groups (and their memberships) a connector hands on.
 */
public class GroupFilter extends ConnectorFilter {

    /**
     * Shared ALL-mode instance. Its include and exclude sets are empty and cannot be added to.
     */
    public static final GroupFilter ALL = new GroupFilter(SelectionMode.ALL, Collections.emptySet(), Collections.emptySet());

    public GroupFilter(SelectionMode mode, Set<String> includedGroups, Set<String> excludedGroups) {
        super(mode, includedGroups, excludedGroups);
    }
}
