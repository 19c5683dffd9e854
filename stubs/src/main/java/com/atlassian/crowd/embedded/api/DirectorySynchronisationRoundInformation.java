// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.embedded.api;

/** One synchronisation round of a directory. */
public class DirectorySynchronisationRoundInformation {
    private final long startTime;

    public DirectorySynchronisationRoundInformation(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }
}
