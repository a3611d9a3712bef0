// Stand-in for the host server's cache API (ApiFactoryProvider.getCacheAccessAPI()); in-memory caches per cache type and server home.
package com.me.devicemanagement.framework.server.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * Values are kept in memory per (server home, cache type, key); a fresh server home (tests)
 * starts with empty caches. A null value removes the entry.
 */
public class CacheAccessAPI {

    private static final CacheAccessAPI INSTANCE = new CacheAccessAPI();

    private final Map<String, Map<Integer, Map<String, Object>>> byServerHome = new ConcurrentHashMap<>();

    public static CacheAccessAPI getInstance() {
        return INSTANCE;
    }

    /** The cached value, or null when nothing is cached under the key for this cache type. */
    public Object getCache(String key, int cacheType) {
        return cache(cacheType).get(key);
    }

    public void putCache(String key, Object value, int cacheType) {
        if (value == null) {
            cache(cacheType).remove(key);
        } else {
            cache(cacheType).put(key, value);
        }
    }

    private Map<String, Object> cache(int cacheType) {
        return byServerHome.computeIfAbsent(SyMUtil.getInstallationDir(), home -> new ConcurrentHashMap<>())
                .computeIfAbsent(cacheType, type -> new ConcurrentHashMap<>());
    }
}
