// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.cache;

public interface CacheManager {
    /** The cache of that name, created with the loader (may be null) and settings on first request. */
    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
}
