/*
 * Turns a custom group modification into one DLP queue entry. customGroupModified gets the domain
 * and resource change details from fillCGJSON, adds the group ID, the logged-in user's ID and name
 * and a localized remark, and posts the JSON text to the dlp-cg-listener-data queue. Group
 * additions and deletions queue nothing. Failures are logged and not rethrown, so the code that
 * fires the event never sees them.
 */
package com.me.smp.dlp.core.service.listernerImpl;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupListener;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.smp.dlp.core.constants.DlpListenerConstants;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DlpCGListenerImpl implements CustomGroupListener {

	private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
	private static final String SOURCE_CLASS = DlpCGListenerImpl.class.getName();

	/**
	 * Group creation, like deletion below, has no DLP effect; only modifications are queued.
	 */
	@Override
	public void customGroupAdded(CustomGroupEvent cgEvent) {
	}

	@Override
	public void customGroupDeleted(CustomGroupEvent cgEvent) {
	}

	@Override
	public void customGroupModified(CustomGroupEvent cgEvent) {
		try {
			JSONObject queueData = fillCGJSON(cgEvent.cgProperties);
			// One timestamp serves as both post time and file-name suffix, e.g. postTime 12345
			// gives dlp-cg-listener-data-cg-modified-12345.txt.
			Long postTime = System.currentTimeMillis();
			// Null means the event had no properties or building the JSON threw; in that case
			// nothing is queued.
			if (queueData != null) {
				queueData.put("customGroupID" , cgEvent.customGroupID);
				queueData.put("userID" , ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
				queueData.put("userName" , ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
				queueData.put("remarks" , I18N.getMsg("smp.dlp.policystatus.cgmodified", new Object[0]));
				DCQueue queue = DCQueueHandler.getQueue("dlp-cg-listener-data");
				DCQueueData qData = new DCQueueData();
				qData.postTime = postTime;
				qData.queueDataType = DlpListenerConstants.CG_MODIFIED_LISTNER;
				// The entry carries the JSON as text, not as the JSONObject itself.
				qData.queueData = queueData.toString();
				qData.fileName = "dlp-cg-listener-data-cg-modified-" + postTime + ".txt";
				// The customer comes from the event, not from the current session.
				qData.customerID = cgEvent.customerID;
				queue.addToQueue(qData);
			}
		} catch (Exception e) {
			DlpCGListenerImpl.LOGGER.log(Level.SEVERE, "Exception in DlpCGListenerImpl.customGroupModified - remove resource", e);
		}
	}

	/**
	 * Copies the four domain keys unconditionally, and each resource list only when its flag is
	 * Boolean.TRUE. org.json drops a key whose value is null, so properties that are absent are
	 * simply left out. Returns null for null properties or on any exception.
	 */
	private JSONObject fillCGJSON(Properties properties) {
		JSONObject jsonObject = null;

		try {
			if (properties != null) {
				jsonObject = new JSONObject();
				jsonObject.put("newDomainAdded", properties.get("newDomainAdded"));
				jsonObject.put("domainRemoved", properties.get("domainRemoved"));
				jsonObject.put("newlyAddedDomains", properties.get("newlyAddedDomains"));
				jsonObject.put("removedDomains", properties.get("removedDomains"));
				if (properties.get("newResourceAdded") != null && properties.get("newResourceAdded") == Boolean.TRUE) {
					jsonObject.put("newResourceAdded", properties.get("newResourceAdded"));
					jsonObject.put("newlyAddedResourcesLongList", properties.get("newlyAddedResourcesLongList"));
				}
				if (properties.get("resourcesRemoved") != null && properties.get("resourcesRemoved") == Boolean.TRUE) {
					jsonObject.put("resourcesRemoved", properties.get("resourcesRemoved"));
					jsonObject.put("removedResourcesLongList", properties.get("removedResourcesLongList"));
				}
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "DlpCGListenerImpl :: fillCGJSON :: Exception" , ex);
			jsonObject = null;
		}

		return jsonObject;
	}
}
