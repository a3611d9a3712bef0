// Stand-in for the host server's map-cache entry handle; get/set/remove one entry of the in-memory organisation cache.
package com.me.devicemanagement.framework.server.cache;

public interface MapCacheInterface {

    /** The cached value, or null when nothing is cached under this key. */
    Object get();

    void set(Object value);

    void remove();
}
