// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.directory;

import com.atlassian.crowd.embedded.api.Directory;

/** Settings of directories that the host synchronises from another server. */
public final class SynchronisableDirectoryProperties {
    public static final String SYNC_GROUP_MEMBERSHIP_AFTER_SUCCESSFUL_USER_AUTH_ENABLED =
            "crowd.sync.group.membership.after.successful.user.auth.enabled";

    private SynchronisableDirectoryProperties() {
    }

    /** When a user's group memberships are fetched after the user has logged in. */
    public enum SyncGroupMembershipsAfterAuth {
        NEVER, WHEN_CREATED, ALWAYS;

        /** "true" means ALWAYS, "only_when_first_created" WHEN_CREATED, anything else NEVER. */
        public static SyncGroupMembershipsAfterAuth forDirectory(Directory directory) {
            String value = directory.getAttributes().get(SYNC_GROUP_MEMBERSHIP_AFTER_SUCCESSFUL_USER_AUTH_ENABLED);
            if ("true".equalsIgnoreCase(value)) {
                return ALWAYS;
            }
            if ("only_when_first_created".equalsIgnoreCase(value)) {
                return WHEN_CREATED;
            }
            return NEVER;
        }
    }
}
