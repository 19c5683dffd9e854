// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.event.user;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.user.User;

/** Published when a user has logged in to the host. */
public class UserAuthenticatedEvent {
    private final Object source;
    private final Directory directory;
    private final Application application;
    private final User user;

    public UserAuthenticatedEvent(Object source, Directory directory, Application application, User user) {
        this.source = source;
        this.directory = directory;
        this.application = application;
        this.user = user;
    }

    public Object getSource() {
        return source;
    }

    public Directory getDirectory() {
        return directory;
    }

    public Application getApplication() {
        return application;
    }

    public User getUser() {
        return user;
    }
}
