// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.embedded.api;

/** The last finished and the running synchronisation round of a directory (null when none). */
public class DirectorySynchronisationInformation {
    private final DirectorySynchronisationRoundInformation lastRound;
    private final DirectorySynchronisationRoundInformation activeRound;

    public DirectorySynchronisationInformation(DirectorySynchronisationRoundInformation lastRound,
                                               DirectorySynchronisationRoundInformation activeRound) {
        this.lastRound = lastRound;
        this.activeRound = activeRound;
    }

    public DirectorySynchronisationRoundInformation getLastRound() {
        return lastRound;
    }

    public DirectorySynchronisationRoundInformation getActiveRound() {
        return activeRound;
    }

    public boolean isSynchronising() {
        return activeRound != null;
    }

    @Override
    public String toString() {
        return "last " + (lastRound == null ? "round: none" : lastRound) + (activeRound == null ? "" : "; running " + activeRound);
    }
}
