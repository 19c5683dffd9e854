package org.obredor.atlaskerb.saml.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;

import java.util.concurrent.TimeUnit;

import org.obredor.samllib.spi.AuthnState;
import org.obredor.samllib.spi.AuthnStateCache;

/**
 * Keeps SAML authentication state per request id in a remote Atlassian cache so the state saved
 * when the request is sent can be found again when the response arrives.
 */
public class AtlassianAuthnStateCache implements AuthnStateCache {

    private final Cache<String, AuthnState> cache;

    public AtlassianAuthnStateCache(CacheManager cacheManager) {

        // The cache name doubles as the system property that overrides the entry limit, default
        // 25000; a non-numeric value throws NumberFormatException here.
        String cacheName = AtlassianAuthnStateCache.class.getName() + ".authnStateCache";
        cache = cacheManager.getCache(
                cacheName,
                null,
                new CacheSettingsBuilder()
                        .remote()
                        .replicateViaCopy()
                        .replicateAsynchronously()
                        .expireAfterWrite(30, TimeUnit.MINUTES)
                        .maxEntries(Integer.parseInt(System.getProperty(cacheName, "25000")))
                        .build()
        );

    }

    @Override
    public void put(String authnRequestId, AuthnState state) {
        cache.put(authnRequestId, state);
    }

    @Override
    public AuthnState remove(String authnRequestId) {
        // Reads before removing so the stored state can be returned; returns null when the id is
        // unknown, the 30-minute expiry has passed, or another request on this node took it first.
        synchronized (cache) {
            AuthnState state = cache.get(authnRequestId);
            cache.remove(authnRequestId);
            return state;
        }
    }

}
