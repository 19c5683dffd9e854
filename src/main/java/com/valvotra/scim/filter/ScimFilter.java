package com.valvotra.scim.filter;

/**
 * A parsed SCIM filter expression, such as userName eq "bjensen".
 */
public class ScimFilter {
    /**
     * The raw text is kept for getFilter and toString.
     */
    private final String filter;
    private final ScimFilterParser.FilterContext filterContext;

    /**
     * @throws IllegalArgumentException when the filter is not valid SCIM filter syntax
     */
    public ScimFilter(String filter) {
        this.filter = filter;
        // Parsing happens here, so every ScimFilter holds a valid parse tree.
        this.filterContext = FilterContextFactory.parseFilter(filter);
    }

    public String getFilter() {
        return filter;
    }

    public ScimFilterParser.FilterContext getFilterContext() {
        return filterContext;
    }

    @Override
    public String toString() {
        return "ScimFilter{'" + filter + "'}";
    }
}
