// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.model.application;

/** An application of the host with the directories mapped to it. */
public interface Application {
    String getName();
}
