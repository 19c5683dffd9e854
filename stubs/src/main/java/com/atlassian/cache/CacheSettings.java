// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.cache;

/** Built by CacheSettingsBuilder; a null value means not set. */
public final class CacheSettings {
    private final Long expireAfterWriteMillis;
    private final Integer maxEntries;

    CacheSettings(Long expireAfterWriteMillis, Integer maxEntries) {
        this.expireAfterWriteMillis = expireAfterWriteMillis;
        this.maxEntries = maxEntries;
    }

    public Long getExpireAfterWrite() {
        return expireAfterWriteMillis;
    }

    public Integer getMaxEntries() {
        return maxEntries;
    }
}
