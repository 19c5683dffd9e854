// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
    private Long expireAfterWriteMillis;
    private Long expireAfterAccessMillis;
    private Integer maxEntries;
    private boolean remote;
    private boolean replicateViaCopy;
    private boolean replicateAsynchronously;

    public CacheSettingsBuilder remote() {
        remote = true;
        return this;
    }

    public CacheSettingsBuilder replicateViaCopy() {
        replicateViaCopy = true;
        return this;
    }

    public CacheSettingsBuilder replicateAsynchronously() {
        replicateAsynchronously = true;
        return this;
    }

    public CacheSettingsBuilder expireAfterWrite(long expiry, TimeUnit unit) {
        expireAfterWriteMillis = unit.toMillis(expiry);
        return this;
    }

    public CacheSettingsBuilder expireAfterAccess(long expiry, TimeUnit unit) {
        expireAfterAccessMillis = unit.toMillis(expiry);
        return this;
    }

    public CacheSettingsBuilder maxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterWriteMillis, expireAfterAccessMillis, maxEntries,
                remote, replicateViaCopy, replicateAsynchronously);
    }
}
