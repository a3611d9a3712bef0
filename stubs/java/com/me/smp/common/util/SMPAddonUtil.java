// Stand-in for the host server's add-on meta-file writer; writes the customer's add-on statuses as JSON into the customer's client-data folder under server home, then has the add-on handler register it for the distribution servers.
package com.me.smp.common.util;

import com.manageengine.service.MEAgentHandler;
import com.me.devicemanagement.framework.addons.AddOnConstants;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.smp.examplehost.HostConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The agents of a customer learn which add-ons are active from the add-on meta file
 * {@code <install dir>/webapps/<WEBAPP_NAME>/client-data/<customer id>/}{@value AddOnConstants#meta_FILE}:
 * <pre>{"customer_id": 1, "updated_time": ms, "addons": [{"name": "EndpointDLP", "status": 1, "enabled": true}]}</pre>
 * listing every registered add-on agent ({@code MEAgentHandler}) that targets the customer. After writing it, the
 * bound add-on handler's {@code updatedDSMetaDataFiles} registers the changed files for the distribution servers
 * (the master meta data); the result is true only when both succeed.
 */
public class SMPAddonUtil {

    private static final Logger LOGGER = Logger.getLogger(SMPAddonUtil.class.getName());

    public SMPAddonUtil() {
    }

    /** Rewrites the customer's add-on meta file; false when it cannot be written. */
    public boolean updatedDSMetaDataFiles(Long customerId) {
        if (customerId == null) {
            LOGGER.log(Level.WARNING, "No customer given for the add-on meta file");
            return false;
        }
        try {
            JSONArray addons = new JSONArray();
            MEAgentHandler registry = MEAgentHandler.getInstance();
            for (String name : registry.getMeApplicationAgentNames()) {
                JSONObject agent = registry.getMeApplicationAgentByName(name);
                if (agent == null || !targets(agent, customerId)) {
                    continue;
                }
                int status = agent.getInt("STATUS");
                addons.put(new JSONObject().put("name", name).put("status", status).put("enabled", status == 1 || status == 2));
            }
            JSONObject meta = new JSONObject();
            meta.put("customer_id", customerId);
            meta.put("updated_time", System.currentTimeMillis());
            meta.put("addons", addons);

            Path dir = Paths.get(DCMetaDataUtil.getInstance().getClientDataDir(customerId));
            Files.createDirectories(dir);
            Path file = dir.resolve(AddOnConstants.meta_FILE);
            Path temp = Files.createTempFile(dir, AddOnConstants.meta_FILE, ".tmp");
            Files.write(temp, meta.toString(2).getBytes(StandardCharsets.UTF_8));
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            LOGGER.log(Level.INFO, "Wrote add-on meta file {0}", file);
            return updateHandlerDSMetaData(customerId);
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Cannot write the add-on meta file of customer " + customerId, e);
            return false;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot read the add-on registry for customer " + customerId, e);
            return false;
        }
    }

    /**
     * The bound add-on handler (dlp-module.properties {@code addon.handler}) registers the changed files with the
     * distribution-server meta data: {@code updatedDSMetaDataFiles({"customer_id": c})}; true without a handler.
     */
    private static boolean updateHandlerDSMetaData(Long customerId) throws ReflectiveOperationException {
        String className = HostConfig.get("addon.handler");
        if (className == null || className.trim().isEmpty()) {
            return true;
        }
        AddOnsApplicationHandler handler = (AddOnsApplicationHandler) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        return handler.updatedDSMetaDataFiles(new JSONObject().put("customer_id", customerId));
    }

    private static boolean targets(JSONObject agent, Long customerId) {
        JSONArray target = agent.optJSONArray("TARGET");
        for (int i = 0; target != null && i < target.length(); i++) {
            if (customerId.longValue() == target.getJSONObject(i).getLong("TENANT_REF_ID")) {
                return true;
            }
        }
        return false;
    }
}
