package com.valvotra.scim;

import io.vavr.collection.List;

/**
 * One page of search results with the 1-based index of its first item and the total number of
 * matches.
 */
public class SearchResult<T> {
    private final List<T> results;
    private final int startIndex;
    private final int totalResults;

    /**
     * startIndex is stored as given and is not checked against totalResults or the list size.
     */
    public SearchResult(List<T> results, int startIndex, int totalResults) {
        this.results = results;
        this.startIndex = startIndex;
        this.totalResults = totalResults;
    }

    public List<T> getResults() {
        return results;
    }

    public int getStartIndex() {
        return startIndex;
    }

    /**
     * Counted from the page itself, so a last page can report fewer items than were requested.
     */
    public int getItemsPerPage() {
        return results.size();
    }

    public int getTotalResults() {
        return totalResults;
    }
}
