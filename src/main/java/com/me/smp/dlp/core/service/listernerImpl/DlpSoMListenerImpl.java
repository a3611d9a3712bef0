/*
 * Forwards resource lifecycle events to the dlp-cg-listener-data queue, the same queue the custom
 * group listener feeds. These are domains added or managed, and computers added, managed,
 * unmanaged or deleted. Each callback passes its batch and its own operation constant to
 * addToDlpSomListenerQueue, which posts one entry per event. Each entry holds the resource ID,
 * customer ID and resource properties as JSON text, and its queueDataType tells the entry kinds
 * apart.
 */
package com.me.smp.dlp.core.service.listernerImpl;

import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.smp.dlp.core.constants.DlpListenerConstants;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DlpSoMListenerImpl extends AbstractSoMListenerImpl {

    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

    @Override
    public void domainsAdded(SoMEvent[] somEventArr) {
        this.addToDlpSomListenerQueue(somEventArr, DlpListenerConstants.DOMAIN_ADDED);
    }

    @Override
    public void domainsManaged(SoMEvent[] somEventArr) {
        this.addToDlpSomListenerQueue(somEventArr, DlpListenerConstants.DOMAIN_MANAGED);
    }

    @Override
    public void computersManaged(SoMEvent[] somEventArr) {
        this.addToDlpSomListenerQueue(somEventArr, DlpListenerConstants.COMPUTER_MANAGED);
    }

    @Override
    public void computersNotManaged(SoMEvent[] somEventArr) {
        this.addToDlpSomListenerQueue(somEventArr, DlpListenerConstants.COMPUTER_NOT_MANAGED);
    }

    @Override
    public void computersDeleted(SoMEvent[] somEventArr) {
        this.addToDlpSomListenerQueue(somEventArr, DlpListenerConstants.COMPUTER_DELETED);
    }

    @Override
    public void computersAdded(SoMEvent[] somEventArr) {
        this.addToDlpSomListenerQueue(somEventArr, DlpListenerConstants.COMPUTER_ADDED);
    }

    /**
     * A null array is ignored. The try encloses the whole loop, so an exception on one event is
     * logged once and the events after it are not queued.
     */
    private void addToDlpSomListenerQueue(SoMEvent[] somEventArr, int operationType) {
        if (somEventArr == null) {
            return;
        }
        try {
            for (SoMEvent soMEvent : somEventArr) {
                Long customerID = soMEvent.customerID;
                Properties resProps = soMEvent.resourceProperties;
                // Falls back to the CUSTOMER_ID resource property when the event itself names no
                // customer.
                if (customerID == null) {
                    customerID = (Long) resProps.get("CUSTOMER_ID");
                }
                final JSONObject qData = new JSONObject();
                qData.put("resource_Id", soMEvent.resourceID);
                qData.put("customer_Id", customerID);
                qData.put("resource_props", resProps);

                // Time is read per event; the file name joins customer, resource and time, e.g.
                // customer 3, resource 42 and time 12345 give 3-42-12345.txt.
                final Long postedTime = System.currentTimeMillis();
                final String qFileName = customerID + "-" + soMEvent.resourceID + "-" + postedTime + ".txt";
                final DCQueue queue = DCQueueHandler.getQueue("dlp-cg-listener-data");
                final DCQueueData queueData = new DCQueueData();
                queueData.postTime = postedTime;
                queueData.queueData = qData.toString();
                queueData.queueDataType = operationType;
                queueData.fileName = qFileName;
                queue.addToQueue(queueData);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE ,"Exception in addToACPSomListenerQueue" , ex);
        }
    }


}
