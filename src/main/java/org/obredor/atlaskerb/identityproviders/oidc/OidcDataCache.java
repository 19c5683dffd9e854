/*
 * Holds in-progress OIDC login data between starting a login and handling the IdP callback, keyed
 * by the flow's state value. The cache is remote and replicated by copy, asynchronously. Entries
 * expire 30 minutes after being written, whether or not they are read. get reads an entry, and pop
 * reads it and then removes it so that a state is normally resumed once.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.obredor.atlaskerb.utils.ErrorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OidcDataCache {
    private static final String CACHE_KEY = "oidcDataCache";
    private static final Logger log = LoggerFactory.getLogger(OidcDataCache.class);

    /**
     * Keys are the "state" strings taken from each wrapper's flow data.
     */
    private final Cache<String, OidcDataWrapper> oidcDataCache;

    @Inject
    public OidcDataCache(@ComponentImport CacheManager cacheManager) {
        // A non-numeric value in the oidcDataCache system property makes Integer.parseInt throw,
        // so this component fails to construct.
        this.oidcDataCache = cacheManager.getCache(
                CACHE_KEY,
                null,
                new CacheSettingsBuilder()
                        .remote()
                        .replicateViaCopy()
                        .replicateAsynchronously()
                        // We want to ensure that entries no more than 30 minutes old end up in the cache
                        // thus using `expireAfterWrite` instead of `expireAfterAccess`
                        .expireAfterWrite(30, TimeUnit.MINUTES)
                        // The maximum number of entries is configurable via the `oidcDataCache` system property,
                        // with a default value of 25000.
                        .maxEntries(
                                Integer.parseInt(
                                        System.getProperty(CACHE_KEY, "25000")))
                        .build()
        );
    }

    /**
     * Option.toTry gives a failed Try when the wrapper is null or its data has no "state" entry;
     * nothing is stored and nothing is logged here in that case. Exceptions from the cache itself
     * are logged and returned as a failed Try, not thrown.
     */
    public Try<Void> put(OidcDataWrapper oidcDataWrapper) {
        return Option.of(oidcDataWrapper)
                .map(OidcDataWrapper::getOidcData)
                .flatMap(data -> data.get("state"))
                .toTry()
                .flatMap(state -> Try.run(() -> oidcDataCache.put(state, oidcDataWrapper))
                                .onFailure(throwable -> log.error(
                                        ErrorUtils.createErrorMessage("KSSO-IKJT1K9JTJ", "We encountered an error while initiating the OIDC login process: "),
                                        throwable))
                );
    }

    /**
     * Removal runs only when get found a value. If removal throws, the error is logged and the
     * value is still returned, so the same state could be read again until it expires.
     */
    public Option<OidcDataWrapper> pop(String state) {
        return get(state)
            .peek(oidcDataWrapper -> Try.run(() -> oidcDataCache.remove(state))
                        .onFailure(throwable -> log.error(
                                ErrorUtils.createErrorMessage("KSSO-B9G1B8I9WC", "Could not remove value from cache: "),
                                throwable))
                    );
    }

    /**
     * The containsKey check means a null or unknown state yields None without a cache read. An
     * exception from the read is logged and also yields None.
     */
    public Option<OidcDataWrapper> get(String state) {
        return Option.of(state)
                .filter(oidcDataCache::containsKey)
                .flatMap(state1 -> Try.of(() -> oidcDataCache.get(state1))
                        .onFailure(throwable -> log.error(
                                ErrorUtils.createErrorMessage("KSSO-MMEVWSVUN4", "We encountered an error while resuming the OIDC login process: "),
                                throwable))
                        .toOption()
                );
    }
}
