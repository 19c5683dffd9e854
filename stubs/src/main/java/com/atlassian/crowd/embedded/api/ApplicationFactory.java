// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.model.application.Application;

public interface ApplicationFactory {
    Application getApplication();
}
