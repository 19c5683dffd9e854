// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

import java.util.List;

/** Conditions joined with AND or OR. */
public interface BooleanRestriction extends SearchRestriction {
    enum BooleanLogic {
        AND, OR
    }

    BooleanLogic getBooleanLogic();

    List<SearchRestriction> getRestrictions();
}
