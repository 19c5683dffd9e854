// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.event.user;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.user.User;

/** Published when a user has logged in to the host. */
public class UserAuthenticatedEvent {
    /**
     * The arguments are dropped here, whereas Crowd's event keeps them for its getters.
     */
    public UserAuthenticatedEvent(Object source, Directory directory, Application application, User user) {
    }
}
