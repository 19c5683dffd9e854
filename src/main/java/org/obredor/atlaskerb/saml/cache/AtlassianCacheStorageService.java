/*
 * Keeps SAML replay records in a replicated Atlassian cache, storing for each context and key only
 * the expiration time, never the value. create refuses a key whose stored expiration is still in
 * the future and otherwise writes it, while read rebuilds a record from the stored expiration.
 * Independently of the expiration passed in, the cache drops each entry one hour after it was
 * written. The remaining StorageService operations throw IllegalArgumentException, so only create
 * and read are usable.
 */
package org.obredor.atlaskerb.saml.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.utilities.java.support.annotation.constraint.NotEmpty;
import net.shibboleth.utilities.java.support.annotation.constraint.Positive;
import net.shibboleth.utilities.java.support.collection.Pair;

import org.opensaml.storage.AbstractStorageService;
import org.opensaml.storage.StorageRecord;

public class AtlassianCacheStorageService extends AbstractStorageService {

    private final Cache<String, Long> cache;

    public AtlassianCacheStorageService(CacheManager cacheManager) {
        // Declares the largest possible context, key and value sizes, because keys are joined
        // strings and values are never stored.
        setContextSize(Integer.MAX_VALUE);
        setKeySize(Integer.MAX_VALUE);
        setValueSize(Integer.MAX_VALUE);

        // The cache name also serves as the system property name for maxEntries, which defaults to
        // 25000; a non-numeric property makes parseInt throw in this constructor.
        String cacheName = AtlassianCacheStorageService.class.getName() + ".samlReplayCache";
        cache = cacheManager.getCache(
                cacheName,
                null,
                new CacheSettingsBuilder()
                        .remote()
                        .replicateViaCopy()
                        .replicateAsynchronously()
                        .expireAfterWrite(1, TimeUnit.HOURS)
                        .maxEntries(Integer.parseInt(System.getProperty(cacheName, "25000")))
                        .build()
        );
    }

    @Override
    public boolean create(@Nonnull @NotEmpty String context, @Nonnull @NotEmpty String key, @Nonnull @NotEmpty String value, @Nullable @Positive Long expiration) {
        // The stored Long is an expiration in epoch milliseconds. For example, if it is 5000 ms
        // ahead of now, the key counts as already used and false is returned. If it is already in
        // the past, the old entry is removed and replaced.
        String k = getKey(context, key);
        Long stored = cache.get(k);
        if (stored != null) {
            if (System.currentTimeMillis() < stored) {
                return false;
            } else {
                cache.remove(k);
            }
        }
        // The new expiration is what later create calls compare against the clock.
        cache.put(k, expiration);
        return true;
    }

    private String getKey(String context, String key) {
        // For example, context "replay" and key "id42" give "replay:id42".
        return context+":"+key;
    }

    @Nullable
    @Override
    public StorageRecord read(@Nonnull @NotEmpty String context, @Nonnull @NotEmpty String key) {
        Long expiration = cache.get(getKey(context, key));
        if (expiration == null) {
            return null;
        }

        // The record carries only the expiration; its value is always "x" because values are not
        // kept.
        return new StorageRecord<>("x", expiration);
    }

    @Nonnull
    @Override
    public Pair<Long, StorageRecord> read(@Nonnull @NotEmpty String context, @Nonnull @NotEmpty String key, @Positive long version) {
        throw new IllegalArgumentException("Not implemented");
    }

    @Override
    public boolean update(@Nonnull @NotEmpty String context, @Nonnull @NotEmpty String key, @Nonnull @NotEmpty String value, @Nullable @Positive Long expiration) {
        throw new IllegalArgumentException("Not implemented");
    }

    @Nullable
    @Override
    public Long updateWithVersion(@Positive long version, @Nonnull @NotEmpty String context, @Nonnull @NotEmpty String key, @Nonnull @NotEmpty String value, @Nullable @Positive Long expiration) {
        throw new IllegalArgumentException("Not implemented");
    }

    @Override
    public boolean updateExpiration(@Nonnull @NotEmpty String context, @Nonnull @NotEmpty String key, @Nullable @Positive Long expiration) {
        throw new IllegalArgumentException("Not implemented");
    }

    @Override
    public boolean delete(@Nonnull @NotEmpty String context, @Nonnull @NotEmpty String key) {
        throw new IllegalArgumentException("Not implemented");
    }

    @Override
    public boolean deleteWithVersion(@Positive long version, @Nonnull @NotEmpty String context, @Nonnull @NotEmpty String key) {
        throw new IllegalArgumentException("Not implemented");
    }

    @Override
    public void reap(@Nonnull @NotEmpty String context) {
        throw new IllegalArgumentException("Not implemented");

    }

    @Override
    public void updateContextExpiration(@Nonnull @NotEmpty String context, @Nullable Long expiration) {
        throw new IllegalArgumentException("Not implemented");
    }

    @Override
    public void deleteContext(@Nonnull @NotEmpty String context) {
        throw new IllegalArgumentException("Not implemented");
    }
}
