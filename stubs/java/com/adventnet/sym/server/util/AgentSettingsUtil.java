// Stand-in for the host server's agent settings store; keeps each customer's agent UI and post-install settings as properties files under server home.
package com.adventnet.sym.server.util;

import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

/**
 * Agent settings per customer, stored in {@code <server home>/conf/agent-settings/<customerId>/}:
 * {@value #AGENT_SETTINGS_FILE} (tray icon, menus, ...) and {@value #POST_INSTALL_SETTINGS_FILE} (scans run after
 * agent installation). Each call merges the given keys into the stored ones. The customer comes from the
 * CUSTOMER_ID entry (Long or numeric text), which is not stored itself. The agent-side file is written by
 * com.me.dc.server.factory.DcMetaDataAPI#generateAgentSettingsXML.
 * <p>Glue: {@link #getAgentSettings(Long)}, {@link #getAgentPostInstSettings(Long)}.
 */
public class AgentSettingsUtil {

    public static final String AGENT_SETTINGS_FILE = "agent-settings.properties";
    public static final String POST_INSTALL_SETTINGS_FILE = "agent-post-install-settings.properties";

    public static void addOrUpdateAgentSettings(Properties settings) throws SyMException {
        merge(settings, AGENT_SETTINGS_FILE);
    }

    public static void addOrUpdateAgentPostInstSettings(Properties settings) throws SyMException {
        merge(settings, POST_INSTALL_SETTINGS_FILE);
    }

    /** Glue: the stored agent UI settings of the customer (empty when none). */
    public static Properties getAgentSettings(Long customerId) throws SyMException {
        return load(file(customerId, AGENT_SETTINGS_FILE));
    }

    /** Glue: the stored post-install settings of the customer (empty when none). */
    public static Properties getAgentPostInstSettings(Long customerId) throws SyMException {
        return load(file(customerId, POST_INSTALL_SETTINGS_FILE));
    }

    private static synchronized void merge(Properties settings, String fileName) throws SyMException {
        if (settings == null) {
            throw new SyMException("No agent settings given");
        }
        Object customer = settings.get("CUSTOMER_ID");
        if (customer == null) {
            throw new SyMException("Agent settings without CUSTOMER_ID");
        }
        Long customerId;
        try {
            customerId = Long.valueOf(customer.toString().trim());
        } catch (NumberFormatException e) {
            throw new SyMException("Invalid CUSTOMER_ID in agent settings: " + customer);
        }
        Path path = file(customerId, fileName);
        Properties stored = load(path);
        for (Map.Entry<Object, Object> e : settings.entrySet()) {
            if (!"CUSTOMER_ID".equals(e.getKey())) {
                stored.setProperty(e.getKey().toString(), String.valueOf(e.getValue()));
            }
        }
        try {
            Files.createDirectories(path.getParent());
            try (OutputStream out = Files.newOutputStream(path)) {
                stored.store(out, "agent settings of customer " + customerId);
            }
        } catch (IOException e) {
            throw new SyMException("Cannot write " + path, e);
        }
    }

    private static Properties load(Path path) throws SyMException {
        Properties props = new Properties();
        if (Files.isRegularFile(path)) {
            try (InputStream in = Files.newInputStream(path)) {
                props.load(in);
            } catch (IOException e) {
                throw new SyMException("Cannot read " + path, e);
            }
        }
        return props;
    }

    private static Path file(Long customerId, String fileName) {
        return Paths.get(SyMUtil.getInstallationDir(), "conf", "agent-settings", String.valueOf(customerId), fileName);
    }
}
