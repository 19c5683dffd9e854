// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BooleanRestrictionImpl implements BooleanRestriction {
    private final BooleanLogic booleanLogic;
    private final List<SearchRestriction> restrictions;

    public BooleanRestrictionImpl(BooleanLogic booleanLogic, SearchRestriction... restrictions) {
        this.booleanLogic = booleanLogic;
        this.restrictions = Collections.unmodifiableList(Arrays.asList(restrictions));
    }

    @Override
    public BooleanLogic getBooleanLogic() {
        return booleanLogic;
    }

    @Override
    public List<SearchRestriction> getRestrictions() {
        return restrictions;
    }
}
