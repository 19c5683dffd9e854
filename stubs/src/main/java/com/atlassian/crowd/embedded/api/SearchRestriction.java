// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.embedded.api;

/** A condition on the users or groups a search returns. */
public interface SearchRestriction {
}
