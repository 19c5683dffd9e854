// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

/** The built-in group fields a search can restrict; other names are attributes. */
public final class GroupTermKeys {
    public static final Property<String> NAME = new Property<>("name");

    private GroupTermKeys() {
    }
}
