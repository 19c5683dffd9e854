// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.manager.application;

/** The host's service for acting on users through an application (no member is called here). */
public interface ApplicationService {
}
