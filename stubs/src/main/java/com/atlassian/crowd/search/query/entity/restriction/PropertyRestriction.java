// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

/** A condition on one property: its value compared with a given value. */
public interface PropertyRestriction<V> extends SearchRestriction {
    Property<V> getProperty();

    MatchMode getMatchMode();

    V getValue();
}
