// Stand-in for the host server's module configuration; reads the module's bindings from the classpath file dlp-module.properties.
package com.me.smp.examplehost;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The host learns from its configuration which queue goes to which processor, where the agent
 * servlet is mapped and which class serves a hook. That configuration ships with the module as
 * the plain file {@code dlp-module.properties}; each stand-in reads its part of it through this
 * class. Keys (see the file): {@code queue.<queueName>=<processor class>},
 * {@code addon.handler=<class>}, {@code servlet.path=<path>}, {@code config.api.<configId>=<class>},
 * {@code dlpapifactory=<class>}.
 */
public final class HostConfig {

    public static final String RESOURCE = "dlp-module.properties";

    private static Properties properties;

    private HostConfig() {
    }

    private static synchronized Properties properties() {
        if (properties == null) {
            Properties loaded = new Properties();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = HostConfig.class.getClassLoader();
            }
            try (InputStream in = loader.getResourceAsStream(RESOURCE)) {
                if (in == null) {
                    throw new IllegalStateException("classpath resource " + RESOURCE + " not found");
                }
                loaded.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException("cannot read " + RESOURCE, e);
            }
            properties = loaded;
        }
        return properties;
    }

    /** The value bound to the key (trimmed), or null when the file has no such key. */
    public static String get(String key) {
        String value = properties().getProperty(key);
        return value == null ? null : value.trim();
    }
}
