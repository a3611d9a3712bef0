/*
 * Turns DLP policy associate, modify and deassociate events into entries on the
 * dlp-policy-listener-data queue. Each of the three handlers builds the same JSON through
 * fillPolicyJSON from the policy ID, group ID, customer ID and policy properties. Each handler
 * then stamps the entry with the current time, tags it with its own operation type and posts it;
 * only the type constant and the file-name part differ. Errors are logged and swallowed, so a
 * failed enqueue never reaches the caller.
 */
package com.me.smp.dlp.core.service.listernerImpl;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.smp.dlp.core.constants.DlpListenerConstants;
import com.me.smp.dlp.core.listener.policy.DlpPolicyEvent;
import com.me.smp.dlp.core.listener.policy.DlpPolicyListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DlpPolicyListenerImpl implements DlpPolicyListener {

	private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
	private static final String SOURCE_CLASS = DlpPolicyListenerImpl.class.getName();

	@Override
	public void associateDlpPolicy(DlpPolicyEvent dlpPolicyEvent) {
		try {
			JSONObject queueData = fillPolicyJSON(dlpPolicyEvent);
			// This time is both the post time and the file-name suffix, e.g. 12345 gives
			// dlp-policy-listener-data-policy-associate-12345.txt.
			Long postTime = System.currentTimeMillis();
			// Skipped when the event is null or its JSON could not be built.
			if (queueData != null) {
				DCQueue queue = DCQueueHandler.getQueue("dlp-policy-listener-data");
				DCQueueData qData = new DCQueueData();
				qData.postTime = postTime;
				qData.queueDataType = DlpListenerConstants.DLP_POLICY_ASSOCIATE;
				// The JSONObject itself is queued here, while the group and SoM listeners queue
				// its string form.
				qData.queueData = queueData;
				qData.fileName = "dlp-policy-listener-data-policy-associate-" + postTime + ".txt";
				// The entry's customer is read from the current context; the event's own customer
				// ID travels only inside the JSON.
				qData.customerID = CustomerInfoUtil.getInstance().getCustomerId();
				queue.addToQueue(qData);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "class : {0} , method : associateDlpPolicy :: {1}", new Object[]{SOURCE_CLASS, e});
		}
	}

	@Override
	public void modifyDlpPolicy(DlpPolicyEvent dlpPolicyEvent) {
		try {
			JSONObject queueData = fillPolicyJSON(dlpPolicyEvent);
			Long postTime = System.currentTimeMillis();
			if (queueData != null) {
				DCQueue queue = DCQueueHandler.getQueue("dlp-policy-listener-data");
				DCQueueData qData = new DCQueueData();
				qData.postTime = postTime;
				// Same flow as associateDlpPolicy; only this type constant and the policy-modify
				// file-name part change.
				qData.queueDataType = DlpListenerConstants.DLP_POLICY_MODIFY;
				qData.queueData = queueData;
				qData.fileName = "dlp-policy-listener-data-policy-modify-" + postTime + ".txt";
				qData.customerID = CustomerInfoUtil.getInstance().getCustomerId();
				queue.addToQueue(qData);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Source Class ::{0} Method :: modifyDlpPolicy, Exception while handling policy modify listener {1}", new Object[]{SOURCE_CLASS, e});
		}
	}

	@Override
	public void deAssociateDlpPolicy(DlpPolicyEvent dlpPolicyEvent) {
		try {
			JSONObject queueData = fillPolicyJSON(dlpPolicyEvent);
			Long postTime = System.currentTimeMillis();
			if (queueData != null) {
				DCQueue queue = DCQueueHandler.getQueue("dlp-policy-listener-data");
				DCQueueData qData = new DCQueueData();
				qData.postTime = postTime;
				// Same flow again, tagged as a deassociation with a policy-deassociate file name.
				qData.queueDataType = DlpListenerConstants.DLP_POLICY_DEASSOCIATE;
				qData.queueData = queueData;
				qData.fileName = "dlp-policy-listener-data-policy-deassociate-" + postTime + ".txt";
				qData.customerID = CustomerInfoUtil.getInstance().getCustomerId();
				queue.addToQueue(qData);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Source Class :: {0} Method :: deAssociateDlpPolicy, Exception while handling policy deassociate listener {1}", new Object[]{SOURCE_CLASS, e});
		}
	}

	/**
	 * Returns null for a null event or when any getter or put throws. org.json omits a key whose
	 * value is null, so e.g. missing policy properties leave the properties key out.
	 */
	private JSONObject fillPolicyJSON(DlpPolicyEvent dlpPolicyEvent) {
		JSONObject jsonObject = null;
		try {
			if (dlpPolicyEvent != null) {
				jsonObject = new JSONObject();
				jsonObject.put("policyID", dlpPolicyEvent.getPolicyID());
				jsonObject.put("cgID", dlpPolicyEvent.getCustomGroupID());
				jsonObject.put("customerID", dlpPolicyEvent.getCustomerID());
				jsonObject.put("properties" , dlpPolicyEvent.getDlpPolicyProps());
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "DlpPolicyListenerImpl :: fillCBJSON :: Exception" , ex);
			jsonObject = null;
		}

		return jsonObject;
	}

}
