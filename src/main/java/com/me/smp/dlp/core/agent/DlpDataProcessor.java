/*
 * Main DLP queue processor. It first checks the payload's resourceID with
 * SMPUtil.validateQueueResourceID, then dispatches on queueDataType to a DlpAgentDataHandler
 * method. It also overrides the security-validation-failure hook to log the resource ID and the
 * payload.
 */
package com.me.smp.dlp.core.agent;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.util.SMPUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DlpDataProcessor extends DCQueueDataProcessor {

    private static final Logger LOGGER = Logger.getLogger("DlpQueueLogger");

    @Override
    public void processData(DCQueueData qData) {
        try {
            new SMPUtil();
            // Validation runs before the type is read, so a rejected entry returns without any log
            // from this class.
            if (!SMPUtil.validateQueueResourceID(qData, "resourceID")) {
                return;
            }
            int dataType = qData.queueDataType;
            LOGGER.log(Level.INFO, "Entering to DlpDataProcessor :: {0}", dataType);
            DlpAgentDataHandler dlpAgentDataHandler = new DlpAgentDataHandler();
            // 560, 565 and 566 share processDlpEventData, while 567 goes to processDLPEventData.
            // 562 and 563 add or delete resource policy data. Other types are ignored.
            // JSONException thrown by the 562 and 563 handlers is caught below and logged at
            // WARNING.
            switch (dataType) {
                case 560:
                case 565:
                case 566:
                    dlpAgentDataHandler.processDlpEventData(qData);
                break;
                case 561:
                    dlpAgentDataHandler.processContentDistribution(qData);
                break;
                case 562:
                    dlpAgentDataHandler.processDLPResourcePolicyData(qData);
                break;
                case 563:
                    dlpAgentDataHandler.deleteDLPResourcePolicyData(qData);
                break;
                case 567:
                    dlpAgentDataHandler.processDLPEventData(qData);
                    break;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Class : DlpDataProcessor : Exception", ex);
        }
    }

    @Override
    public void processSecurityValidationFailure(DCQueueData qData) {
        String queueData = (String) qData.queueData;
        if (queueData != null) {
            JSONObject jsonObject = SyMUtil.convertStringToJSONObject(queueData);
            if (jsonObject.has("ResourceId") || jsonObject.has("resourceID")) {
                Long resourceID = jsonObject.has("ResourceId") ? jsonObject.getLong("ResourceId")
                        : jsonObject.getLong("resourceID");
                logger.log(Level.SEVERE, "Error response from DLP Queue ProcessData: {0}", resourceID);
            }
        }
        logger.log(Level.SEVERE, "Error response from DLP Queue ProcessData: {0}", qData.queueData);
    }
}
