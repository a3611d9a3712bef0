/*
 * Handles queued data-group events. Each event's JSON payload carries customerID, a properties
 * object and a dataGroups array, and the queue data type selects whether groups were added,
 * modified or deleted. For each data group, the matching handler regenerates or deletes the
 * group's JSON file through DlpCollnFileHandling. It then records success or failure in the event
 * log and the one-line log, and moves on to the next group even after a failure. Modify and delete
 * also refresh collection files for the linked policies and raise a DLP_POLICY_MODIFY event per
 * policy through DlpPolicyHandler, storing remarks in the shared Properties first. Every handler
 * catches and logs its own exceptions, so a bad item never propagates out of processData.
 */
package com.me.smp.dlp.core.service.listernerDataProcessor;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.dlp.core.constants.DlpListenerConstants;
import com.me.smp.dlp.core.filehandling.DlpCollnFileHandling;
import com.me.smp.dlp.core.listener.policy.DlpPolicyEvent;
import com.me.smp.dlp.core.listener.policy.DlpPolicyHandler;
import com.me.smp.dlp.core.service.DlpFileSyncService;
import com.me.smp.dlp.core.util.DlpCGResourceUtil;
import com.me.smp.dlp.core.util.DlpCommonUtil;
import com.me.smp.dlp.core.util.DlpOneLineLogUtil;
import com.me.smp.dlp.core.util.DlpPolicyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-instance state; each handler call creates its own helper objects, so one instance
 * can serve any number of queue items.
 */
public class DlpDGListenerDataProcessor extends DCQueueDataProcessor

{
	private static Logger logger;

	static {
		DlpDGListenerDataProcessor.logger = Logger.getLogger("DataLossPreventionLogger");
	}

	public void processData(DCQueueData qData) {
		try {
			// A data type that matches none of the cases is logged by the line below and otherwise
			// ignored.
			int dataType = qData.queueDataType;
			DlpDGListenerDataProcessor.logger.log(Level.INFO,
					"DlpDGListenerDataProcessor: {0},{1}",
					new Object[] { dataType, qData.queueData });
			switch (dataType) {
			case DlpListenerConstants.DATA_GROUP_ADDED: {
				// The cast expects a JSONObject payload; any other type throws ClassCastException,
				// which the outer catch logs as a warning.
				final JSONObject jsonObject = (JSONObject) qData.queueData;
				this.dgAdded(jsonObject);
				break;
			}
			case DlpListenerConstants.DATA_GROUP_MODIFIED: {
				final JSONObject jsonObject = (JSONObject) qData.queueData;
				this.dgModified(jsonObject);
				break;
			}
			case DlpListenerConstants.DATA_GROUP_DELETED: {
				final JSONObject jsonObject = (JSONObject) qData.queueData;
				this.dgDeleted(jsonObject);
				break;
			}
			}
		} catch (Exception ex) {
			DlpDGListenerDataProcessor.logger.log(Level.WARNING,
					"DlpDGListenerDataProcessor processData Exception", ex);
		}
	}

	/**
	 * Converts the payload's properties once and reuses them for every listed group, so each
	 * event-log entry records the same userName.
	 */
	public void dgAdded(final JSONObject jsonObject) {
		try {
			final Long customerID = jsonObject.getLong("customerID");
			final Properties props = new DlpCommonUtil()
					.jsonToProp((JSONObject) jsonObject.get("properties"));
			final JSONArray dataGroupJOArray = jsonObject
					.getJSONArray("dataGroups");
			final DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
			for (int i = 0; i < dataGroupJOArray.length(); ++i) {
				final Long dataGroupID = dataGroupJOArray.getJSONObject(i)
						.getLong("dataGroupID");
				final String dataGroupName = dataGroupJOArray.getJSONObject(i)
						.getString("dataGroupName");
				// This inner try scopes a file-generation failure to one group: that group gets
				// the failure entries and the loop continues with the next group.
				try {
					final DlpCollnFileHandling dlpCollnFileHandling = new DlpCollnFileHandling();
					dlpCollnFileHandling.generateDataGroupJSON(dataGroupID,
							customerID);
					dcEventLogUtil.addEvent(40006, props.get("userName")
							.toString(), null,
							"smp.dlp.eventlog.dg_creation_success",
							dataGroupName, Boolean.TRUE);
					DlpOneLineLogUtil.dataGroupLog(dataGroupID,
							"DATA_GROUP_CREATION_SUCCESS");
				} catch (Exception e) {
					dcEventLogUtil.addEvent(40007, props.get("userName")
							.toString(), null,
							"smp.dlp.eventlog.dg_creation_fail", dataGroupName,
							Boolean.TRUE);
					DlpOneLineLogUtil.dataGroupLog(dataGroupID,
							"DATA_GROUP_CREATION_FAILED");
				}
			}
		} catch (Exception e2) {
			// Reached for payload errors outside the per-group try, such as a missing customerID
			// or dataGroups key (org.json getters throw JSONException). Such an error stops the
			// remaining groups from being processed.
			DlpDGListenerDataProcessor.logger.log(Level.SEVERE,
					"class : DlpDGListenerDataProcessor :: method : dgAdded ::",
					e2);
		}
	}

	/**
	 * Regenerates each modified group's file, then refreshes collection files and raises
	 * policy-modify events for every policy linked to those groups.
	 */
	public void dgModified(final JSONObject jsonObject) {
		try {
			final Long customerID = jsonObject.getLong("customerID");
			final Properties props = new DlpCommonUtil()
					.jsonToProp((JSONObject) jsonObject.get("properties"));
			final JSONArray dataGroupJOArray = jsonObject
					.getJSONArray("dataGroups");
			// Collects the ID of every listed group, whether or not its file was regenerated, so
			// the policy lookup below covers all of them.
			final List<Long> dataGroupIdList = new ArrayList<Long>();
			Boolean isSyncUpdate = Boolean.FALSE;
			// For sync updates, dataGroupCSV gathers the names that succeeded and
			// erroredDataGroupCSV gathers those that failed, each failed name followed by a comma;
			// both are logged once after the loop.
			final StringBuilder dataGroupCSV = new StringBuilder();
			final StringBuilder erroredDataGroupCSV = new StringBuilder();
			// The prefix starts empty and becomes a comma after the first name. Groups A then B
			// therefore give "A,B", with no leading separator.
			String prefix = "";
			final DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
			// No acting user means the modification came from a sync
			if (props.get("userID") == null) {
				isSyncUpdate = Boolean.TRUE;
			}
			DlpFileSyncService dlpFileSyncService = new DlpFileSyncService();
			for (int i = 0; i < dataGroupJOArray.length(); ++i) {
				final Long dataGroupID = dataGroupJOArray.getJSONObject(i)
						.getLong("dataGroupID");
				final String dataGroupName = dataGroupJOArray.getJSONObject(i)
						.getString("dataGroupName");
				dataGroupIdList.add(dataGroupID);
				// The failure is recorded in a flag instead of leaving the loop, so the branch
				// below can choose between the success and failure messages.
				boolean hasException = false;
				try {
					final DlpCollnFileHandling dlpCollnFileHandling = new DlpCollnFileHandling();
					dlpCollnFileHandling.generateDataGroupJSON(dataGroupID,
							customerID);
				} catch (Exception e) {
					hasException = true;
				}
				// A user-initiated change gets one event-log entry per group. A sync change only
				// adds the name to a list here.
				if (!isSyncUpdate) {
					if (!hasException) {
						dcEventLogUtil.addEvent(40008, props.get("userName")
								.toString(), null,
								"smp.dlp.eventlog.dg_update_success",
								dataGroupName, Boolean.TRUE);
						DlpOneLineLogUtil.dataGroupLog(dataGroupID,
								"DATA_GROUP_MODIFICATION_SUCCESS");
					} else {
						dcEventLogUtil.addEvent(40009, props.get("userName")
								.toString(), null,
								"smp.dlp.eventlog.dg_update_fail", dataGroupName,
								Boolean.TRUE);
						DlpOneLineLogUtil.dataGroupLog(dataGroupID,
								"DATA_GROUP_MODIFICATION_FAILED");
					}
				} else if (!hasException) {
					dataGroupCSV.append(prefix);
					prefix = ",";
					dataGroupCSV.append(dataGroupName);
					DlpOneLineLogUtil.dataGroupLog(dataGroupID,
							"DATA_GROUP_MODIFICATION_SUCCESS");
				} else {
					erroredDataGroupCSV.append(dataGroupName);
					erroredDataGroupCSV.append(",");
					DlpOneLineLogUtil.dataGroupLog(dataGroupID,
							"DATA_GROUP_MODIFICATION_FAILED");
				}
			}
			// The returned map mixes key kinds: the string keys POLICY_ID and COLLECTION_ID hold
			// ID lists, and each policy ID key holds a list whose first element goes into that
			// policy's event below.
			HashMap<Object,List<Long>> map= new DlpPolicyUtil().getCollectionIDsAndPolicyIdsAndCgsAssociated(1,dataGroupIdList.toArray(new Long[0]));
			if(!map.isEmpty()) {
				// Collection files are refreshed only when the lookup found something linked to
				// the modified groups.
				dlpFileSyncService.invokeCollnFileUpdation(customerID, map.get("POLICY_ID"), map.get("COLLECTION_ID"));
			}	
			if (isSyncUpdate) {
				// If A and B were updated and C failed, the partial-success entry gets "updated
				// dataGroupNames: A,B| failed dataGroupNames: C,". With no failures, only "A,B" is
				// logged under the sync success key.
				if (erroredDataGroupCSV.length() == 0) {
					dcEventLogUtil.addEvent(40008, null, null,
							"smp.dlp.eventlog.dg_sync_update_success",
							dataGroupCSV.toString(), Boolean.TRUE);
				} else {
					final StringBuilder remarkArgs = new StringBuilder();
					remarkArgs.append("updated dataGroupNames: ");
					remarkArgs.append(dataGroupCSV);
					remarkArgs.append("| failed dataGroupNames: ");
					remarkArgs.append(erroredDataGroupCSV);
					dcEventLogUtil.addEvent(40009, null, null,
							"smp.dlp.eventlog.dg_sync_update_partial_success",
							remarkArgs, Boolean.TRUE);
				}
			}
			// These properties are set on the shared props before any event is built, so every
			// policy event carries them. policyModify checks event for ResourcePolicyUpdate to
			// decide whether to rewrite resource-policy rows with the remarks.
			props.setProperty("remarks", I18N.getMsg(
					"smp.dlp.policystatus.datagroupmodified", new Object[0]));
			props.setProperty("event", "ResourcePolicyUpdate");
			final List<Long> policyIDs = map.get("POLICY_ID");
			final DlpPolicyHandler dlpPolicyHandler = new DlpPolicyHandler();
			for (final Long policyID : policyIDs) {
				// A policy with no key of its own in the map is skipped, since there is no list to
				// take the first ID from.
				if (map.containsKey(policyID))	{
				final DlpPolicyEvent policyEvent = new DlpPolicyEvent(policyID,
						map.get(policyID).get(0), customerID, props);
				dlpPolicyHandler.invokeDlpPolicyListeners(policyEvent, DlpListenerConstants.DLP_POLICY_MODIFY);
				}
			}
		} catch (Exception e2) {
			DlpDGListenerDataProcessor.logger.log(Level.SEVERE,
					"class : DlpDGListenerDataProcessor :: method : dgModified ::",
					e2);
		}
	}

	/**
	 * Deletes each group's file and logs the outcome per group, then raises policy-modify events
	 * for the policy IDs supplied in the payload's properties.
	 */
	public void dgDeleted(final JSONObject jsonObject) {
		try {
			final Long customerID = jsonObject.getLong("customerID");
			final Properties props = new DlpCommonUtil()
					.jsonToProp((JSONObject) jsonObject.get("properties"));
			final JSONArray dataGroupJOArray = jsonObject
					.getJSONArray("dataGroups");
			final DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
			// The cast expects props to hold policyIDs as a JSONArray. Its values are copied into
			// a list of longs that feeds the collection lookup, the file sync and the policy
			// events.
			final JSONArray policyIDJsonArray = (JSONArray) props
					.get("policyIDs");
			final List<Long> policyIDs = new ArrayList<Long>();
			if (policyIDJsonArray.length() != 0) {
				for (int i = 0; i < policyIDJsonArray.length(); ++i) {
					final Long policyID = policyIDJsonArray.getLong(i);
					policyIDs.add(policyID);
				}
			}
			final List<Long> dataGroupIdList = new ArrayList<Long>();
			DlpFileSyncService dlpFileSyncService = new DlpFileSyncService();
			SMPPolicyDataProvider smpPolicyDataProvider = new SMPPolicyDataProvider();
			for (int i = 0; i < dataGroupJOArray.length(); ++i) {
				final Long dataGroupID = dataGroupJOArray.getJSONObject(i)
						.getLong("dataGroupID");
				final String dataGroupName = dataGroupJOArray.getJSONObject(i)
						.getString("dataGroupName");
				dataGroupIdList.add(dataGroupID);
				// This per-group try keeps one failed deletion from stopping the others; the
				// failure is only reported for that group.
				try {
					final DlpCollnFileHandling dlpCollnFileHandling = new DlpCollnFileHandling();
					dlpCollnFileHandling.deleteDataGroupJSON(dataGroupID,
							customerID);
					dcEventLogUtil.addEvent(40010, props.get("userName")
							.toString(), null,
							"smp.dlp.eventlog.dg_delete_success", dataGroupName,
							Boolean.TRUE);
					DlpOneLineLogUtil.dataGroupLog(dataGroupID,
							"DATA_GROUP_DELETION_SUCCESS");
				} catch (Exception e) {
					dcEventLogUtil.addEvent(40011, props.get("userName")
							.toString(), null,
							"smp.dlp.eventlog.dg_delete_fail", dataGroupName,
							Boolean.TRUE);
					DlpOneLineLogUtil.dataGroupLog(dataGroupID,
							"DATA_GROUP_DELETION_FAILED");
				}
				// The lookup uses the policy IDs from props rather than the current group. As a
				// result, every iteration requests the asynchronous collection file update with
				// the same policy and collection lists.
				List<Long> collectionIDs = new ArrayList<Long>(
						smpPolicyDataProvider
								.getCollectionAssociatedToPolicy(policyIDs,
										true).keySet());
				dlpFileSyncService.invokeDGCollnFileUpdationAsync(customerID,
						policyIDs, collectionIDs);
			}
			// Events are raised only when the payload named policies. Each policy in policyCGMap
			// gets one DLP_POLICY_MODIFY event built from the first ID in its list. Unlike
			// dgModified, no event marker is set here.
			if (!policyIDs.isEmpty()) {
				props.setProperty("remarks", I18N.getMsg(
						"smp.dlp.policystatus.datagroupdeleted", new Object[0]));
				final HashMap<Long, List> policyCGMap = new DlpCGResourceUtil()
						.getCGIDsAssociatedToPolicies(policyIDs);
				final DlpPolicyHandler dlpPolicyHandler = new DlpPolicyHandler();
				for (final Map.Entry<Long, List> entry : policyCGMap.entrySet()) {
					final DlpPolicyEvent policyEvent = new DlpPolicyEvent(
							entry.getKey(), (Long) entry.getValue().get(0),
							customerID, props);
					dlpPolicyHandler.invokeDlpPolicyListeners(policyEvent, DlpListenerConstants.DLP_POLICY_MODIFY);
				}
			}
		} catch (Exception e2) {
			DlpDGListenerDataProcessor.logger.log(Level.SEVERE,
					"class : DlpDGListenerDataProcessor :: method : dgDeleted ::",
					e2);
		}
	}
}
