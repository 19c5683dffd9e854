// Stand-in for the host's cache service, written for this project: in-memory caches handed on to Guava.
package hoststub.platform;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.google.common.cache.CacheBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/** One in-memory cache per name, with the expiry and size limit of the settings it was first asked with. */
public class StubCacheManager implements CacheManager {
    private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> new GuavaCache<>(loader, settings));
    }

    private static final class GuavaCache<K, V> implements Cache<K, V> {
        private final com.google.common.cache.Cache<K, V> delegate;
        private final CacheLoader<K, V> loader;

        GuavaCache(CacheLoader<K, V> loader, CacheSettings settings) {
            this.loader = loader;
            CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
            if (settings != null) {
                if (settings.getExpireAfterWrite() != null) {
                    builder.expireAfterWrite(settings.getExpireAfterWrite(), TimeUnit.MILLISECONDS);
                }
                if (settings.getMaxEntries() != null) {
                    builder.maximumSize(settings.getMaxEntries());
                }
            }
            this.delegate = builder.build();
        }

        @Override
        public V get(K key) {
            V value = delegate.getIfPresent(key);
            if (value == null && loader != null) {
                value = loader.load(key);
                if (value != null) {
                    delegate.put(key, value);
                }
            }
            return value;
        }

        @Override
        public void put(K key, V value) {
            delegate.put(key, value);
        }

        @Override
        public void remove(K key) {
            delegate.invalidate(key);
        }

        @Override
        public boolean containsKey(K key) {
            return delegate.getIfPresent(key) != null;
        }
    }
}
