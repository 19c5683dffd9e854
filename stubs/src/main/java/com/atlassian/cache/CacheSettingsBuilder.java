// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

/** The replication settings are accepted and have no effect: the stand-in's caches live in one JVM. */
public class CacheSettingsBuilder {
    private Long expireAfterWriteMillis;
    private Integer maxEntries;

    public CacheSettingsBuilder remote() {
        return this;
    }

    public CacheSettingsBuilder replicateViaCopy() {
        return this;
    }

    public CacheSettingsBuilder replicateAsynchronously() {
        return this;
    }

    public CacheSettingsBuilder expireAfterWrite(long expiry, TimeUnit unit) {
        expireAfterWriteMillis = unit.toMillis(expiry);
        return this;
    }

    public CacheSettingsBuilder maxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterWriteMillis, maxEntries);
    }
}
