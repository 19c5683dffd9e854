// Stand-in for the host's API (Bamboo), written for this project from the plug-in's callers.
package com.atlassian.bamboo.util;

import java.util.HashMap;
import java.util.Map;

/** Values kept for the request the current thread serves; the host stand-in empties it when the request ends. */
public final class RequestCacheThreadLocal {
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    private RequestCacheThreadLocal() {
    }

    public static Map<String, Object> getRequestCache() {
        return CACHE.get();
    }

    public static void clear() {
        CACHE.remove();
    }
}
