// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.embedded.api;

import java.util.Date;

/** One synchronisation round of a directory: when it started and how it went (e.g. "succeeded" or "failed: ..."). */
public class DirectorySynchronisationRoundInformation {
    private final long startTime;
    private final String status;

    public DirectorySynchronisationRoundInformation(long startTime, String status) {
        this.startTime = startTime;
        this.status = status;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        return "round started " + new Date(startTime) + ": " + status;
    }
}
