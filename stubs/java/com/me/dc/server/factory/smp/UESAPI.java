// Stand-in for the host server's UES (unified endpoint security) API; merges server-info properties into <server home>/conf/server-info.properties.
package com.me.dc.server.factory.smp;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

/**
 * Returned by {@link SMPAPIFactoryProvider#getUESAPI()}. The server-info properties (help URL and the like, read by
 * the host's web console) live in {@code <server home>/conf/}{@value #SERVER_INFO_FILE}.
 * <p>Glue: {@link #getServerInfoProps()}.
 */
public class UESAPI {

    public static final String SERVER_INFO_FILE = "server-info.properties";

    UESAPI() {
    }

    /** Merges the given entries into the server-info properties (existing keys are replaced). */
    public synchronized void updateHelpUrlInServerInfoProps(Properties props) {
        Properties stored = getServerInfoProps();
        for (Map.Entry<Object, Object> e : props.entrySet()) {
            stored.setProperty(e.getKey().toString(), String.valueOf(e.getValue()));
        }
        Path path = file();
        try {
            Files.createDirectories(path.getParent());
            try (OutputStream out = Files.newOutputStream(path)) {
                stored.store(out, "server info");
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + path, e);
        }
    }

    /** Glue: the stored server-info properties (empty when none). */
    public synchronized Properties getServerInfoProps() {
        Properties props = new Properties();
        Path path = file();
        if (Files.isRegularFile(path)) {
            try (InputStream in = Files.newInputStream(path)) {
                props.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + path, e);
            }
        }
        return props;
    }

    private static Path file() {
        return Paths.get(SyMUtil.getInstallationDir(), "conf", SERVER_INFO_FILE);
    }
}
