// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.model.group;

public enum GroupType {
    /**
     * Only GROUP here; the real enum also has LEGACY_ROLE.
     */
    GROUP
}
