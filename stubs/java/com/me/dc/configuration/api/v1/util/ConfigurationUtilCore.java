// Stand-in for the host server's configuration helpers; translates between the host's platform ids and platform names.
package com.me.dc.configuration.api.v1.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Platform ids of the host: 1 Windows, 2 Mac, 3 Linux.
 * <p>Glue: {@link #getPlatformId(String)} (the reverse, used by the configuration framework).
 */
public class ConfigurationUtilCore {

    private static final Map<Integer, String> PLATFORMS;

    static {
        Map<Integer, String> m = new LinkedHashMap<>();
        m.put(1, "Windows");
        m.put(2, "Mac");
        m.put(3, "Linux");
        PLATFORMS = Collections.unmodifiableMap(m);
    }

    private static final ConfigurationUtilCore INSTANCE = new ConfigurationUtilCore();

    private ConfigurationUtilCore() {
    }

    public static ConfigurationUtilCore getInstance() {
        return INSTANCE;
    }

    /** Name of the platform id ("Windows" for 1), or null for an unknown id. */
    public String getPlatformInStr(Integer platformId) {
        return platformId == null ? null : PLATFORMS.get(platformId);
    }

    /** Glue: platform id of a name (case-insensitive; a numeric string is taken as the id), or null when unknown. */
    public Integer getPlatformId(String platform) {
        if (platform == null) {
            return null;
        }
        String p = platform.trim();
        for (Map.Entry<Integer, String> e : PLATFORMS.entrySet()) {
            if (e.getValue().equalsIgnoreCase(p)) {
                return e.getKey();
            }
        }
        try {
            Integer id = Integer.valueOf(p);
            return PLATFORMS.containsKey(id) ? id : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
