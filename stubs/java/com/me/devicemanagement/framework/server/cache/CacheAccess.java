// Stand-in for the host server's distributed map cache; an in-memory map per server home (a fresh server home starts empty).
package com.me.devicemanagement.framework.server.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * {@code CacheAccess.getMapImpl().OrgCache.key(k)} returns the handle (a {@link MapCacheInterface})
 * of entry k. The entries live in memory for the current server home, so switching
 * {@code server.home} (tests) starts from an empty cache.
 */
public class CacheAccess {

    private static final Map<String, MapImpl> BY_SERVER_HOME = new ConcurrentHashMap<>();

    private CacheAccess() {
    }

    public static MapImpl getMapImpl() {
        return BY_SERVER_HOME.computeIfAbsent(SyMUtil.getInstallationDir(), home -> new MapImpl());
    }

    /** The map caches of one server home. */
    public static class MapImpl {

        /** The organisation-wide cache. */
        public final MapCache OrgCache = new MapCache();
    }

    /** One named map cache; {@link #key(String)} gives the handle of one entry. */
    public static class MapCache {

        private final Map<String, Object> entries = new ConcurrentHashMap<>();

        public Object key(String key) {
            return new Entry(key);
        }

        private final class Entry implements MapCacheInterface {
            private final String key;

            Entry(String key) {
                this.key = key;
            }

            @Override
            public Object get() {
                return entries.get(key);
            }

            @Override
            public void set(Object value) {
                if (value == null) {
                    entries.remove(key);
                } else {
                    entries.put(key, value);
                }
            }

            @Override
            public void remove() {
                entries.remove(key);
            }
        }
    }
}
