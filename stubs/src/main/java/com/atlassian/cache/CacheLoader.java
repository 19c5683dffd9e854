// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.cache;

public interface CacheLoader<K, V> {
    V load(K key);
}
