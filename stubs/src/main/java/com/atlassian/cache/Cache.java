// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.cache;

public interface Cache<K, V> {
    /** The value, loaded through the cache's loader if it has one; null when absent. */
    V get(K key);

    void put(K key, V value);

    void remove(K key);

    boolean containsKey(K key);
}
