// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.search.query.entity.restriction;

/** A searchable property of users or groups: a built-in field or an attribute name. */
public final class Property<V> {
    /**
     * No value type is kept; the real Property also reports it through getPropertyType.
     */
    private final String propertyName;

    public Property(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
