/*
 * Sends structured entries under the DataLossPrevention module to SecurityOneLineLogger. Each
 * helper puts its arguments into a JSON object under fixed keys and hands it, with the
 * caller-supplied method name, to addLog at INFO level. The single-entry helpers catch their own
 * exceptions and log a short note instead of throwing.
 */
package com.me.smp.dlp.core.util;

import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class DlpOneLineLogUtil {
    private static Logger dlpLogger = Logger.getLogger("DataLossPreventionLogger");

    /**
     * Records only the data group ID, under the key dataGroupId.
     */
    public static void dataGroupLog(Long dataGroupId, String onelineMethodName) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("dataGroupId", dataGroupId);
            addLog(jsonObject, onelineMethodName);
        } catch (Exception ex) {
            dlpLogger.info("Json exception while Adding the data to OneLine Logger");
        }
    }


    /**
     * Emits one entry per policy and custom-group pair, taking each group's name from
     * customGroupNameMap. A group missing from that map is logged with a null name. For example,
     * policy 5 mapped to groups [10, 11] yields two entries. Each list value is read as Long group
     * IDs.
     */
    public static void policyLog(HashMap<Long, String> customGroupNameMap, HashMap<Long, List> policyCGMap, String oneLineMethodName) {
        for (Map.Entry<Long, List> entry : policyCGMap.entrySet()) {
            Long policyID = entry.getKey();
            List<Long> customGroupIDs = entry.getValue();
            for (Long customGroupID : customGroupIDs) {
                policyLog(customGroupID, customGroupNameMap.get(customGroupID), policyID, oneLineMethodName);
            }
        }
    }
    /**
     * Puts the group ID, group name and policy ID into one entry, so a pair can be traced to both
     * its policy and its group.
     */
    public static void policyLog(Long customGroupID, String customGroupName, Long policyID, String oneLineMethodName) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("CustomGroupID", customGroupID);
            jsonObject.put("CustomGroupName", customGroupName);
            jsonObject.put("policyId", policyID);
            addLog(jsonObject, oneLineMethodName);
        } catch (Exception ex) {
            dlpLogger.info("Json exception while Adding the data to OneLine Logger");
        }
    }
    public static void businessJustificationLog(String bjValue, String onelineMethodName) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("BjValue", bjValue);
            addLog(jsonObject, onelineMethodName);
        } catch (Exception ex) {
            dlpLogger.info("Json exception while Adding the data to OneLine Logger");
        }
    }
    public static void policyTuningCBLog(String boundaryTypeName, String onelineMethodName) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("boundaryTypeName", boundaryTypeName);
            addLog(jsonObject, onelineMethodName);
        } catch (Exception ex) {
            dlpLogger.info("Json exception while Adding the data to OneLine Logger");
        }
    }
    public static void policyTuningRuleLog(String ruleName, String onelineMethodName) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ruleName", ruleName);
            addLog(jsonObject, onelineMethodName);
        } catch (Exception ex) {
            dlpLogger.info("Json exception while Adding the data to OneLine Logger");
        }
    }
    public static void eventLog(String eventName, String onelineMethodName) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("eventName", eventName);
            addLog(jsonObject, onelineMethodName);
        } catch (Exception ex) {
            dlpLogger.info("Json exception while Adding the data to OneLine Logger");
        }
    }


    /**
     * Shared sink for every helper here. The module name is fixed, while oneLineMethodName names
     * the operation recorded in the entry.
     */
    public static void addLog(JSONObject objDetails, String oneLineMethodName) {
        SecurityOneLineLogger.log("DataLossPrevention", oneLineMethodName, objDetails, Level.INFO);
    }
}
