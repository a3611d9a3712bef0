// Stand-in for the host server's add-on parameter cache; an in-memory copy of each cached add-on's stored status.
package com.me.dc.server.addons.utils;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The host keeps the parameters of active add-ons in memory. An entry holds {@code ADDON_NAME},
 * {@code STATUS} (the stored status, see {@code SecurityAddonHandlerUtil.getAddOnStatus}; absent
 * when none) and {@code CACHED_TIME} (ms).
 * <p>Glue: {@link #getAddOnParamsFromCache(String)}.
 */
public final class AddOnsCacheUtil {

    private static final Logger LOGGER = Logger.getLogger(AddOnsCacheUtil.class.getName());
    private static final Map<String, Properties> CACHE = new ConcurrentHashMap<>();

    private AddOnsCacheUtil() {
    }

    /** Loads the add-on's parameters into the cache, replacing an earlier entry. */
    public static void addOrUpdateAddOnsParamsCache(String addon) {
        Properties params = new Properties();
        params.setProperty("ADDON_NAME", addon);
        Integer status = SecurityAddonHandlerUtil.getAddOnStatus(addon);
        if (status != null) {
            params.setProperty("STATUS", String.valueOf(status));
        }
        params.setProperty("CACHED_TIME", String.valueOf(System.currentTimeMillis()));
        CACHE.put(addon, params);
        LOGGER.log(Level.INFO, "Add-on cache: {0} = {1}", new Object[]{addon, params});
    }

    public static void removeAddOnInCache(String addon) {
        if (addon != null && CACHE.remove(addon) != null) {
            LOGGER.log(Level.INFO, "Add-on cache: {0} removed", addon);
        }
    }

    /** Glue: a copy of the add-on's cached parameters, or null when it is not cached. */
    public static Properties getAddOnParamsFromCache(String addon) {
        Properties params = addon == null ? null : CACHE.get(addon);
        if (params == null) {
            return null;
        }
        Properties copy = new Properties();
        copy.putAll(params);
        return copy;
    }
}
