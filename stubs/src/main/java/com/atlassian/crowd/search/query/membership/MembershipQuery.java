// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.search.query.membership;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;

/**
 * A search along memberships: the children (members) or the parents (groups) of the named entity,
 * of the kind to return, meeting the restriction, paged like an entity query.
 */
public class MembershipQuery<T> {
    private final Class<T> returnType;
    private final EntityDescriptor entityToReturn;
    private final EntityDescriptor entityToMatch;
    private final boolean findChildren;
    private final String entityNameToMatch;
    private final SearchRestriction searchRestriction;
    private final int startIndex;
    private final int maxResults;

    public MembershipQuery(Class<T> returnType, EntityDescriptor entityToReturn, EntityDescriptor entityToMatch,
                           boolean findChildren, String entityNameToMatch, SearchRestriction searchRestriction,
                           int startIndex, int maxResults) {
        this.returnType = returnType;
        this.entityToReturn = entityToReturn;
        this.entityToMatch = entityToMatch;
        this.findChildren = findChildren;
        this.entityNameToMatch = entityNameToMatch;
        this.searchRestriction = searchRestriction;
        this.startIndex = startIndex;
        this.maxResults = maxResults;
    }

    public Class<T> getReturnType() {
        return returnType;
    }

    public EntityDescriptor getEntityToReturn() {
        return entityToReturn;
    }

    public EntityDescriptor getEntityToMatch() {
        return entityToMatch;
    }

    public boolean isFindChildren() {
        return findChildren;
    }

    public String getEntityNameToMatch() {
        return entityNameToMatch;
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
