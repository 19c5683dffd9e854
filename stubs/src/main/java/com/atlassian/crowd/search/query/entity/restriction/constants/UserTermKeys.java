// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

/** The built-in user fields a search can restrict; other names are attributes. */
public final class UserTermKeys {
    public static final Property<String> USERNAME = new Property<>("name");
    public static final Property<String> DISPLAY_NAME = new Property<>("displayName");
    public static final Property<String> EMAIL = new Property<>("email");

    private UserTermKeys() {
    }
}
