// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestrictionImpl;

public final class Combine {
    private Combine() {
    }

    public static BooleanRestriction allOf(SearchRestriction... restrictions) {
        return new BooleanRestrictionImpl(BooleanRestriction.BooleanLogic.AND, restrictions);
    }

    public static BooleanRestriction anyOf(SearchRestriction... restrictions) {
        return new BooleanRestrictionImpl(BooleanRestriction.BooleanLogic.OR, restrictions);
    }
}
