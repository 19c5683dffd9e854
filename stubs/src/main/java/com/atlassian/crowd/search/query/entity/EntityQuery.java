// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.embedded.api.SearchRestriction;

/**
 * A search for users or groups: the restriction they must meet, the first result (0-based) and
 * at most how many results (ALL_RESULTS for no limit). Results come as names when the return type
 * is String, otherwise as entities.
 */
public class EntityQuery<T> {
    public static final int ALL_RESULTS = -1;

    private final Class<T> returnType;
    private final SearchRestriction searchRestriction;
    private final int startIndex;
    private final int maxResults;

    /**
     * Nothing is checked here; the real class rejects a negative startIndex and a zero maxResults.
     */
    public EntityQuery(Class<T> returnType, SearchRestriction searchRestriction, int startIndex, int maxResults) {
        this.returnType = returnType;
        this.searchRestriction = searchRestriction;
        this.startIndex = startIndex;
        this.maxResults = maxResults;
    }

    public Class<T> getReturnType() {
        return returnType;
    }

    public SearchRestriction getSearchRestriction() {
        return searchRestriction;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getMaxResults() {
        return maxResults;
    }
}
