// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.search.query.entity.restriction;

/** How a property value is compared with the value of a restriction (ignoring case). */
public enum MatchMode {
    /**
     * Only three modes; the real enum also has GREATER_THAN, LESS_THAN and NULL.
     */
    EXACTLY_MATCHES, STARTS_WITH, CONTAINS
}
