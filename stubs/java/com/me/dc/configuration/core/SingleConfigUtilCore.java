// Stand-in for the host server's single-configuration helpers; validates a configuration request map against the host's configuration catalogue and encodes the deploy action.
package com.me.dc.configuration.core;

import com.me.dc.configuration.api.v1.util.ConfigurationUtilCore;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Helpers of the host's configuration framework.
 * <p>The host's catalogue of configurations it can deploy: config id 2030, name "DLP", flagged in collection
 * properties by "isDLPConfig"; the implementing module is bound as {@code config.api.<id>} in dlp-module.properties.
 * <p>Deploy actions: {@link #DEPLOY} (agents pick the collection up at their next refresh) and
 * {@link #DEPLOY_IMMEDIATELY} (the host also asks the target agents to fetch it now).
 * <p>Glue: {@link #getConfigId(String)}, {@link #getConfigName(int)}, {@link #getConfigFlag(int)},
 * {@link #getConfigIdFromFlags(Properties)}, {@link #isImmediateDeploy(Object)}.
 */
public class SingleConfigUtilCore {

    public static final Integer DEPLOY = 1;
    public static final Integer DEPLOY_IMMEDIATELY = 2;

    private static final Map<Integer, String[]> CONFIGS;

    static {
        Map<Integer, String[]> m = new LinkedHashMap<>();
        // id -> {configName, flag property}
        m.put(2030, new String[]{"DLP", "isDLPConfig"});
        CONFIGS = Collections.unmodifiableMap(m);
    }

    private static final SingleConfigUtilCore INSTANCE = new SingleConfigUtilCore();

    private SingleConfigUtilCore() {
    }

    public static SingleConfigUtilCore getInstance() {
        return INSTANCE;
    }

    /**
     * True when the request map can be persisted as a collection of {@code configId}: a known config id; a
     * non-empty "label"; "configType" "Computer" or "User"; a known "platform" name; "configDetails" a non-empty list
     * whose every entry names this configuration ("configName") and has a non-empty "details" list; "targetData" a
     * map whose "cgList" is a non-empty list of numbers.
     */
    public boolean checkValidApiProps(Map configFields, int configId) {
        if (configFields == null || !CONFIGS.containsKey(configId)) {
            return false;
        }
        Object label = configFields.get("label");
        if (!(label instanceof String) || ((String) label).trim().isEmpty()) {
            return false;
        }
        Object configType = configFields.get("configType");
        if (!"Computer".equals(configType) && !"User".equals(configType)) {
            return false;
        }
        Object platform = configFields.get("platform");
        if (ConfigurationUtilCore.getInstance().getPlatformId(platform == null ? null : platform.toString()) == null) {
            return false;
        }
        Object details = configFields.get("configDetails");
        if (!(details instanceof List) || ((List) details).isEmpty()) {
            return false;
        }
        for (Object entry : (List) details) {
            if (!(entry instanceof Map)) {
                return false;
            }
            Map configDetail = (Map) entry;
            if (!getConfigName(configId).equals(configDetail.get("configName"))) {
                return false;
            }
            Object list = configDetail.get("details");
            if (!(list instanceof List) || ((List) list).isEmpty()) {
                return false;
            }
        }
        Object targetData = configFields.get("targetData");
        if (!(targetData instanceof Map)) {
            return false;
        }
        Object cgList = ((Map) targetData).get("cgList");
        if (!(cgList instanceof Collection) || ((Collection) cgList).isEmpty()) {
            return false;
        }
        for (Object cg : (Collection) cgList) {
            if (!(cg instanceof Number)) {
                return false;
            }
        }
        return true;
    }

    /** {@link #DEPLOY_IMMEDIATELY} for TRUE, otherwise {@link #DEPLOY}. */
    public Object getDeployAction(Boolean isImmediate) {
        return Boolean.TRUE.equals(isImmediate) ? DEPLOY_IMMEDIATELY : DEPLOY;
    }

    /** Glue: true when the deploy action (as stored or as text) asks for immediate deployment. */
    public static boolean isImmediateDeploy(Object deployAction) {
        return deployAction != null && DEPLOY_IMMEDIATELY.toString().equals(deployAction.toString().trim());
    }

    /** Glue: config id of a configuration name ("DLP" gives 2030), or null. */
    public static Integer getConfigId(String configName) {
        for (Map.Entry<Integer, String[]> e : CONFIGS.entrySet()) {
            if (e.getValue()[0].equalsIgnoreCase(configName)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** Glue: name of a config id, or null. */
    public static String getConfigName(int configId) {
        String[] c = CONFIGS.get(configId);
        return c == null ? null : c[0];
    }

    /** Glue: the collection-properties flag of a config id ("isDLPConfig" for 2030), or null. */
    public static String getConfigFlag(int configId) {
        String[] c = CONFIGS.get(configId);
        return c == null ? null : c[1];
    }

    /** Glue: the config id whose flag is set to true in the properties, or null. */
    public static Integer getConfigIdFromFlags(Properties props) {
        for (Map.Entry<Integer, String[]> e : CONFIGS.entrySet()) {
            Object flag = props.get(e.getValue()[1]);
            if (flag != null && Boolean.parseBoolean(flag.toString())) {
                return e.getKey();
            }
        }
        return null;
    }
}
