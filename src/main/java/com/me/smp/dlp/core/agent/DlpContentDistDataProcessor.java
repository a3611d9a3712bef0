/*
 * Queue processor for content-distribution traffic that picks a DlpAgentDataHandler method by
 * queueDataType: 561 goes to processContentDistribution and 564 goes to processDlpEventMetrack.
 * Unlike the other DLP processors, it does no resourceID check before dispatching. Exceptions are
 * logged at SEVERE.
 */
package com.me.smp.dlp.core.agent;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpContentDistDataProcessor extends DCQueueDataProcessor {

    private static final Logger LOGGER = Logger.getLogger("DlpQueueLogger");

    @Override
    public void processData(DCQueueData qData) {

        try {
            int dataType = qData.queueDataType;
            LOGGER.log(Level.INFO, "Entering to DlpContentDistDataProcessor :: {0}", dataType);
            DlpAgentDataHandler dlpAgentDataHandler = new DlpAgentDataHandler();
            // Any other type falls through with no action, leaving only the entry log line.
            switch (dataType) {
                case 561:
                    dlpAgentDataHandler.processContentDistribution(qData);
                    break;
                case 564:
                    dlpAgentDataHandler.processDlpEventMetrack(qData);
                    break;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Class : DlpContentDistDataProcessor : Exception", ex);
        }
    }
}
