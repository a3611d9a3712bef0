/*
 * Handles queued corporate-boundary events: processData reads the queue data type and hands the
 * JSON payload to the matching add, modify or delete handler. An add or delete regenerates or
 * removes the boundary's JSON file. A modify regenerates the file, and when its copied properties
 * carry an invokedBy of 2 it also records who changed the boundary and when, starts an async
 * collection file update, and fires a policy-modify event for each policy tied to the boundary.
 * Every handler catches and logs its own exceptions, so one bad event never stops the queue.
 */
package com.me.smp.dlp.core.service.listernerDataProcessor;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.smp.dlp.core.constants.DlpListenerConstants;
import com.me.smp.dlp.core.filehandling.DlpCollnFileHandling;
import com.me.smp.dlp.core.listener.policy.DlpPolicyEvent;
import com.me.smp.dlp.core.listener.policy.DlpPolicyHandler;
import com.me.smp.dlp.core.service.DlpFileSyncService;
import com.me.smp.dlp.core.util.CorpBoundaryUtil;
import com.me.smp.dlp.core.util.DlpCGResourceUtil;
import com.me.smp.dlp.core.util.DlpPolicyUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DlpCBListenerDataProcessor extends DCQueueDataProcessor {

    private static Logger logger = Logger.getLogger("DataLossPreventionLogger");

    /**
     * Processes the queue data by executing different operations based on the data type.
     *
     * @param qData The data received from the queue.
     */
    public void processData(DCQueueData qData) {

        try {
            int dataType = qData.queueDataType;
            logger.log(Level.INFO, "DlpCBListenerDataProcessor: {0},{1}", new Object[]{dataType, qData.queueData});
            // Types other than the three boundary events fall through the switch and are only
            // logged; a payload that is not a JSONObject fails the cast and ends in the warning
            // below.
            switch (dataType) {
                case DlpListenerConstants.CORP_BOUNDARY_ADDED: {
                    JSONObject jsonObject = (JSONObject) qData.queueData;
                    cbAdded(jsonObject);
                    break;
                }
                case DlpListenerConstants.CORP_BOUNDARY_MODIFIED: {
                    JSONObject jsonObject = (JSONObject) qData.queueData;
                    cbModified(jsonObject);
                    break;
                }
                case DlpListenerConstants.CORP_BOUNDARY_DELETED: {
                    JSONObject jsonObject = (JSONObject) qData.queueData;
                    cbDeleted(jsonObject);
                    break;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "DlpCBListenerDataProcessor processData Exception", ex);
        }
    }

    /**
     * Executes operations when a corporate boundary is added by generating its JSON file.
     *
     * @param jsonObject Contains the boundary ID and the customer ID.
     */
    public void cbAdded(JSONObject jsonObject) {
        // A null payload is ignored silently; a missing or non-numeric boundaryID or customerID
        // makes getLong throw, which is logged and leaves the file ungenerated.
        if (jsonObject == null) {
            return;
        }
        try {
            Long boundaryID = jsonObject.getLong("boundaryID");
            Long customerID = jsonObject.getLong("customerID");
            new DlpCollnFileHandling().generateCorpBoundaryJSON(boundaryID, customerID);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "DlpCBListenerDataProcessor :: Method :: cbAdded :: Exception", ex);
        }
    }

    /**
     * Executes operations when a corporate boundary is modified. This method expects
     * the JSON object to contain the boundary ID, the customer ID and a properties object.
     *
     * @param jsonObject Contains the boundary ID, the customer ID and the properties.
     */
    public void cbModified(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        try {
            Long boundaryID = jsonObject.getLong("boundaryID");
            Long customerID = jsonObject.getLong("customerID");
            // The properties are read before the boundary file is regenerated, so a payload
            // without a properties key throws here and nothing at all is done for the
            // modification.
            Properties props = fillCBProperties((JSONObject) jsonObject.get("properties"));
            new DlpCollnFileHandling().generateCorpBoundaryJSON(boundaryID, customerID);
            // The comparison is against a boxed Integer 2, so it matches only when the copied
            // value is an Integer; any other modification stops after the file regeneration. A
            // null props, from a failed copy, also stops here.
            if(props!=null && props.containsKey("invokedBy")&& props.get("invokedBy").equals(2)){
                Long modifiedTime = (Long) props.get("performedTime");
                Long modifiedBy = (Long) props.get("userID");
                new CorpBoundaryUtil().updateBoundaryModifiedDetails(boundaryID,modifiedTime,modifiedBy);
                new DlpFileSyncService().invokeCBCollnFileUpdationAsync(boundaryID,customerID);
                List<Long> policyIDs = new DlpPolicyUtil().getPolicyIDsAssociated(boundaryID,0);
                // remarks and event are set on the one Properties object that every policy event
                // below shares, so each listener receives the same values.
                props.setProperty("remarks", I18N.getMsg("smp.dlp.policystatus.corpboundarymodified"));
                props.setProperty("event","ResourcePolicyUpdate");
                HashMap<Long,List> policyCGMap = new DlpCGResourceUtil().getCGIDsAssociatedToPolicies(policyIDs);
                DlpPolicyHandler dlpPolicyHandler = new DlpPolicyHandler();
                for(Map.Entry<Long, List> entry : policyCGMap.entrySet()){
                    // Each policy yields one event, built from only the first custom group ID in
                    // its list.
                    DlpPolicyEvent policyEvent = new DlpPolicyEvent(entry.getKey(),(Long) entry.getValue().get(0),customerID, props);
                    dlpPolicyHandler.invokeDlpPolicyListeners(policyEvent,DlpListenerConstants.DLP_POLICY_MODIFY);
                }
            }
        } catch (final Exception ex) {
            logger.log(Level.WARNING, "DlpCBListenerDataProcessor :: Method :: cbAdded :: Exception", ex);
        }
    }

    /**
     * Executes operations when a corporate boundary is deleted by deleting its JSON file.
     *
     * @param jsonObject Contains the boundary ID and the customer ID.
     */
    public void cbDeleted(JSONObject jsonObject) {
        // Mirrors cbAdded: null is ignored, and a missing ID ends in a logged warning before any
        // deletion is attempted.
        if (jsonObject == null) {
            return;
        }
        try {
            Long boundaryID = jsonObject.getLong("boundaryID");
            Long customerID = jsonObject.getLong("customerID");
            new DlpCollnFileHandling().deleteCorpBoundaryJSON(boundaryID, customerID);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "DlpCBListenerDataProcessor :: Method :: cbDeleted :: Exception", ex);
        }
    }

    /**
     * Copies every top-level key of the JSON object into a Properties with put, so values keep
     * their JSON types (numbers stay Integer or Long, nested objects stay JSONObject) instead of
     * becoming strings. Any failure, including a null argument, returns null rather than a partial
     * result, which makes cbModified skip its listener step.
     */
    public Properties fillCBProperties(final JSONObject jsonObject) {
        Properties properties = new Properties();
        try {
            Iterator iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                final String key = iterator.next().toString();
                properties.put(key, jsonObject.get(key));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "DLP fillDGProperties Exception", ex);
            properties = null;
        }
        return properties;
    }
}
