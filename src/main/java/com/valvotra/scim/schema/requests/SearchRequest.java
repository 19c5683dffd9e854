/*
 * Carries the paging and the optional filter of a validated list request to the code that runs the
 * search and builds the list response.
 */
package com.valvotra.scim.schema.requests;

import com.valvotra.scim.filter.ScimFilter;

import io.vavr.control.Option;

/**
 * A validated list/search request: 1-based start index, page size and optional filter.
 */
public class SearchRequest {
    /**
     * No range check is done here; a value of 0 or below is stored as given.
     */
    private final int startIndex;
    private final int count;
    private final Option<ScimFilter> filter;

    public SearchRequest(int startIndex, int count, Option<ScimFilter> filter) {
        this.startIndex = startIndex;
        this.count = count;
        this.filter = filter;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getCount() {
        return count;
    }

    public Option<ScimFilter> getFilter() {
        return filter;
    }

    @Override
    public String toString() {
        // Prints the filter text, not its parse tree, for example filter=Some(userName eq
        // "bjensen"), or filter=None when there is no filter.
        return "SearchRequest{startIndex=" + startIndex + ", count=" + count
                + ", filter=" + filter.map(ScimFilter::getFilter) + '}';
    }
}
