// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.confluence.event.events.user;

import com.atlassian.user.User;

/** Published after a user was created. */
public class UserCreateEvent {
    /**
     * Both arguments are dropped, unlike the host's event, which keeps the user.
     */
    public UserCreateEvent(Object source, User user) {
    }
}
