// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.model.user;

import java.util.Date;

public interface TimestampedUser extends User {
    Date getCreatedDate();
}
