/*
 * Keeps, for each connector, the users, groups and memberships gathered during a sync, keyed by
 * connector id and tagged with a correlation id. The correlation id is the start time of the Crowd
 * directory's active sync round, or of its last round if none is active. Every lookup recomputes
 * that id and returns a stored state only when the two ids match, so a snapshot from one round is
 * never served during a later one. `createSyncState` must therefore run in the same round before
 * `getSyncState`, which otherwise throws. The backing map is a `ConcurrentHashMap`.
 */
package org.obredor.atlaskerb.connector.crowdserver;

import com.atlassian.crowd.embedded.api.DirectorySynchronisationInformation;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationRoundInformation;
import com.atlassian.crowd.exception.DirectoryInstantiationException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.obredor.atlaskerb.connector.admin.CrowdDirectoryFinder;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;
import org.obredor.atlaskerb.connector.model.crowdapi.MembershipItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserItem;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncStateRegistry {
    private static final Logger log = LoggerFactory.getLogger(SyncStateRegistry.class);

    private final CrowdDirectoryFinder crowdDirectoryFinder;
    private final DirectoryManager directoryManager;
    /**
     * Holds one entry per connector id; a later `createSyncState` for the same connector replaces
     * the earlier snapshot.
     */
    private final ConcurrentHashMap<String, SyncState> state = new ConcurrentHashMap<>();

    public SyncStateRegistry(HostApp hostApp) {
        directoryManager = hostApp.getDirectoryManager();
        crowdDirectoryFinder = new CrowdDirectoryFinder(hostApp);
    }

    /**
     * Matches on both key and round: a stored id of 1000 looked up with 2000 yields empty, just as
     * a missing connector does.
     */
    public Optional<SyncState> getState(String connectorId, long correlationId) {
        SyncState syncState = state.get(connectorId);
        if (syncState != null && syncState.getCorrelationId() == correlationId) {
            return Optional.of(syncState);
        }
        return Optional.empty();
    }

    /**
     * Drops every connector whose id is absent from `activeIds`; the `List.contains` check is
     * linear for each key.
     */
    public void pruneStates(List<String> activeIds) {
        state.keySet().removeIf(key -> !activeIds.contains(key));
    }

    public void createSyncState(Directory directory, Set<UserItem> users, Set<GroupItem> groups,
                                Set<MembershipItem> memberships) {
        String connectorId = directory.getId();
        // The correlation id is read at creation time, so the snapshot belongs to whichever round
        // is active or last at this moment.
        com.atlassian.crowd.embedded.api.Directory cwd = crowdDirectoryFinder.findDirectory(connectorId);
        long correlationId = getCorrelationId(cwd);
        log.debug("Creating sync state {} {}", connectorId, correlationId);
        state.put(connectorId, new SyncState(correlationId, users, groups, memberships));
    }

    public SyncState getSyncState(Directory directory) {
        com.atlassian.crowd.embedded.api.Directory cwd = crowdDirectoryFinder.findDirectory(directory.getId());
        long correlationId = getCorrelationId(cwd);
        // Throws a `RuntimeException` when no snapshot exists or when the directory's round has
        // changed since it was created.
        return getState(directory.getId(), correlationId)
                .orElseThrow(() -> new RuntimeException("SyncState for connector " + directory.getId() +
                        " and correlationId " + correlationId + " not found"));
    }

    public Optional<SyncState> peekSyncState(Directory directory) {
        com.atlassian.crowd.embedded.api.Directory cwd = crowdDirectoryFinder.findDirectory(directory.getId());
        long correlationId = getCorrelationId(cwd);
        // Same lookup as `getSyncState`, but reports a missing or stale snapshot as empty instead
        // of throwing.
        return getState(directory.getId(), correlationId);
    }

    public long getCorrelationId(com.atlassian.crowd.embedded.api.Directory directory) {
        try {
            DirectorySynchronisationInformation syncInfo = directoryManager.getDirectorySynchronisationInformation(directory.getId());
            DirectorySynchronisationRoundInformation activeRound = syncInfo.getActiveRound();
            // Falls back from the active round to the last round, then to 0. A snapshot created
            // while neither round exists is stored with 0 and matches only lookups that also see
            // no round.
            if (activeRound == null) {
                log.debug("No ActiveRound state, trying LastRound");
                DirectorySynchronisationRoundInformation lastRound = syncInfo.getLastRound();
                if (lastRound == null) {
                    log.debug("No LastRound or ActiveRound state, returning 0");
                    return 0;
                }
                return lastRound.getStartTime();
            }
            return activeRound.getStartTime();
        } catch (DirectoryInstantiationException | DirectoryNotFoundException e) {
            // Wraps the checked Crowd exceptions so callers need not declare them.
            throw new RuntimeException("Could not obtain directory sync information", e);
        }
    }
}
