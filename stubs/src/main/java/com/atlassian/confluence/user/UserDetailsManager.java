// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

import java.util.List;

/** The profile fields of users, in named groups of keys. */
public interface UserDetailsManager {
    List<String> getProfileGroups();

    List<String> getProfileKeys(String group);

    /** The user's value for the key, or null. */
    String getStringProperty(User user, String key);

    void setStringProperty(User user, String key, String value);
}
