// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

/** No condition: every entity matches. */
public final class NullRestrictionImpl implements SearchRestriction {
    public static final NullRestrictionImpl INSTANCE = new NullRestrictionImpl();

    private NullRestrictionImpl() {
    }
}
