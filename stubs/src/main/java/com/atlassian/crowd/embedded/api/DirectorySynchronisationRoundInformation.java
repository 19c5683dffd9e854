// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.embedded.api;

/** One synchronisation round of a directory: when it started, how long it took and how it went (e.g. "succeeded" or "failed: ..."). */
public class DirectorySynchronisationRoundInformation {
    private final long startTime;
    private final long durationMs;
    private final String statusKey;

    public DirectorySynchronisationRoundInformation(long startTime, long durationMs, String statusKey) {
        this.startTime = startTime;
        this.durationMs = durationMs;
        this.statusKey = statusKey;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public String getStatusKey() {
        return statusKey;
    }
}
