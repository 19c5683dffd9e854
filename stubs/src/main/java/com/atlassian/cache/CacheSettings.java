// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.cache;

/** Built by CacheSettingsBuilder; a null value means not set. */
public final class CacheSettings {
    private final Long expireAfterWriteMillis;
    private final Long expireAfterAccessMillis;
    private final Integer maxEntries;
    private final boolean remote;
    private final boolean replicateViaCopy;
    private final boolean replicateAsynchronously;

    CacheSettings(Long expireAfterWriteMillis, Long expireAfterAccessMillis, Integer maxEntries,
                  boolean remote, boolean replicateViaCopy, boolean replicateAsynchronously) {
        this.expireAfterWriteMillis = expireAfterWriteMillis;
        this.expireAfterAccessMillis = expireAfterAccessMillis;
        this.maxEntries = maxEntries;
        this.remote = remote;
        this.replicateViaCopy = replicateViaCopy;
        this.replicateAsynchronously = replicateAsynchronously;
    }

    public Long getExpireAfterWrite() {
        return expireAfterWriteMillis;
    }

    public Long getExpireAfterAccess() {
        return expireAfterAccessMillis;
    }

    public Integer getMaxEntries() {
        return maxEntries;
    }

    public boolean isRemote() {
        return remote;
    }

    public boolean isReplicateViaCopy() {
        return replicateViaCopy;
    }

    public boolean isReplicateAsynchronously() {
        return replicateAsynchronously;
    }
}
