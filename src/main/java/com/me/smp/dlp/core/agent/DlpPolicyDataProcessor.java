/*
 * Queue processor limited to resource-policy traffic. It applies the same resourceID check as
 * DlpDataProcessor, then sends 562 to processDLPResourcePolicyData and 563 to
 * deleteDLPResourcePolicyData. Other types do nothing. JSONException from either handler's payload
 * parsing is caught here and logged at WARNING.
 */
package com.me.smp.dlp.core.agent;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.smp.common.util.SMPUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpPolicyDataProcessor extends DCQueueDataProcessor {

    private static final Logger LOGGER = Logger.getLogger("DlpQueueLogger");

    @Override
    public void processData(DCQueueData qData) {
        try {
            // A failed check returns before the entry log, so skipped entries leave no trace in
            // this logger.
            if (!SMPUtil.validateQueueResourceID(qData, "resourceID")) {
                return;
            }
            int dataType = qData.queueDataType;
            LOGGER.log(Level.INFO, "Entering to DlpPolicyDataProcessor :: {0}", dataType);
            DlpAgentDataHandler dlpAgentDataHandler = new DlpAgentDataHandler();
            switch (dataType) {
                case 562:
                    dlpAgentDataHandler.processDLPResourcePolicyData(qData);
                    break;
                case 563:
                    dlpAgentDataHandler.deleteDLPResourcePolicyData(qData);
                break;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Class : DlpPolicyDataProcessor : Exception", ex);
        }
    }
}
