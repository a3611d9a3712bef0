// Stand-in for the host server's usage-tracker contributor interface; a module reports its usage metrics as properties, and the host's tracker collects them from the classes bound as "metracker".
package com.me.devicemanagement.onpremise.server.metrack;

import com.me.smp.examplehost.HostConfig;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A module's usage-tracker contributor. The host's tracker creates each class bound as
 * {@value #BINDING_KEY} in dlp-module.properties (comma separated) and asks it for its properties.
 * <p>Glue (the host's usage tracker; plain, nothing is sent anywhere): {@link #collectAll()}.
 */
public interface MEDMTracker {

    String BINDING_KEY = "metracker";

    Properties getTrackerProperties();

    /** Glue: the properties of every bound tracker, by class name, in the order bound; IllegalStateException when a class cannot be created. */
    static Map<String, Properties> collectAll() {
        Map<String, Properties> all = new LinkedHashMap<>();
        String names = HostConfig.get(BINDING_KEY);
        for (String name : names == null ? new String[0] : names.split(",")) {
            String className = name.trim();
            if (className.isEmpty()) {
                continue;
            }
            try {
                MEDMTracker tracker = (MEDMTracker) Class.forName(className).getDeclaredConstructor().newInstance();
                all.put(className, tracker.getTrackerProperties());
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("Cannot create the usage tracker " + className, e);
            }
        }
        return all;
    }
}
