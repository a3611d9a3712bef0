package com.me.smp.dlp.core.service.listernerImpl;

import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.smp.dlp.core.constants.DlpListenerConstants;
import com.me.smp.dlp.core.listener.dataGroup.DataGroupEvent;
import com.me.smp.dlp.core.listener.dataGroup.DataGroupListener;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queues data group create, modify and delete events on "dlp-dg-listener-data", with type 0, 1
 * and 2 respectively, for DlpDGListenerDataProcessor. The JSONObject itself is queued, in the
 * shape {"customerID": Long, "properties": {..}, "dataGroups": [{"dataGroupID": Long,
 * "dataGroupName": String}, ..]}, one dataGroups entry per entry of the event's map. "properties"
 * is always present; it is built with new JSONObject(Map), so a list value such as the delete-time
 * "policyIDs" becomes the JSONArray that dgDeleted reads.
 */
public class DlpDataGroupListenerImpl implements DataGroupListener {

	private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
	private static final String SOURCE_CLASS = DlpDataGroupListenerImpl.class.getName();
	private static final String QUEUE_NAME = "dlp-dg-listener-data";

	@Override
	public void createDataGroup(DataGroupEvent dataGroupEvent) {
		queueDataGroupEvent(dataGroupEvent, DlpListenerConstants.DATA_GROUP_ADDED, "added");
	}

	@Override
	public void modifyDataGroup(DataGroupEvent dataGroupEvent) {
		queueDataGroupEvent(dataGroupEvent, DlpListenerConstants.DATA_GROUP_MODIFIED, "modified");
	}

	@Override
	public void deleteDataGroup(DataGroupEvent dataGroupEvent) {
		queueDataGroupEvent(dataGroupEvent, DlpListenerConstants.DATA_GROUP_DELETED, "deleted");
	}

	/**
	 * Any exception is logged and swallowed, so the operation that raised the event is never
	 * failed by the listener.
	 */
	private void queueDataGroupEvent(DataGroupEvent dataGroupEvent, int operation, String operationName) {
		try {
			JSONObject queueData = fillDGJSON(dataGroupEvent);
			// Taken once, so the queued postTime and the file name always carry the same value.
			Long postTime = System.currentTimeMillis();
			if (queueData != null) {
				DCQueue queue = DCQueueHandler.getQueue(QUEUE_NAME);
				DCQueueData qData = new DCQueueData();
				qData.postTime = postTime;
				qData.queueDataType = operation;
				qData.queueData = queueData;
				// With postTime 1234 this gives "dlp-dg-listener-data-dg-deleted-1234.txt". Two
				// events of one operation in the same millisecond get the same file name.
				qData.fileName = QUEUE_NAME + "-dg-" + operationName + "-" + postTime + ".txt";
				// The event is non-null here, because fillDGJSON returns non-null only for a
				// non-null event.
				qData.customerID = dataGroupEvent.getCustomerID();
				queue.addToQueue(qData);
			}
		} catch (Exception e) {
			// The exception is passed as a format argument, so only its toString is logged and the
			// stack trace is lost.
			LOGGER.log(Level.SEVERE, "class : {0} , method : queueDataGroupEvent , operation : {1} :: {2}", new Object[]{SOURCE_CLASS, operation, e});
		}
	}

	/**
	 * Returns null when the event is null or when building the JSON throws, and nothing is queued
	 * then. A null map gives an empty dataGroups array.
	 */
	private JSONObject fillDGJSON(DataGroupEvent dataGroupEvent) {
		JSONObject jsonObject = null;
		try {
			if (dataGroupEvent != null) {
				jsonObject = new JSONObject();
				jsonObject.put("customerID", dataGroupEvent.getCustomerID());
				// A null properties map still gives an empty object, so "properties" is always
				// present.
				jsonObject.put("properties", dataGroupEvent.getDataGroupProps() != null
						? new JSONObject(dataGroupEvent.getDataGroupProps()) : new JSONObject());
				JSONArray dataGroups = new JSONArray();
				if (dataGroupEvent.getDataGroupMap() != null) {
					// Callers may hand over a raw map, so the entries are read as plain objects.
					for (Map.Entry<?, ?> entry : ((Map<?, ?>) dataGroupEvent.getDataGroupMap()).entrySet()) {
						JSONObject dataGroup = new JSONObject();
						dataGroup.put("dataGroupID", entry.getKey());
						// With org.json, putting a null name removes the key, so that entry has no
						// "dataGroupName".
						dataGroup.put("dataGroupName", entry.getValue());
						// Entries come in the map's iteration order, which for a HashMap follows
						// neither the IDs nor the order of insertion.
						dataGroups.put(dataGroup);
					}
				}
				jsonObject.put("dataGroups", dataGroups);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "DlpDataGroupListenerImpl :: fillDGJSON :: Exception", ex);
			// A partly built object is dropped so that a half-filled event is never queued.
			jsonObject = null;
		}
		return jsonObject;
	}
}
