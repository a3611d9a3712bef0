package com.me.smp.dlp.core.service.listernerImpl;

import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.smp.dlp.core.constants.DlpListenerConstants;
import com.me.smp.dlp.core.listener.corpboundary.CorpBoundaryEvent;
import com.me.smp.dlp.core.listener.corpboundary.CorpBoundaryListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Queues corporate boundary create, modify and delete events on "dlp-cb-listener-data", with type
 * 0, 1 and 2 respectively, for DlpCBListenerDataProcessor. The JSONObject itself is queued, in the
 * shape {"boundaryID": Long, "customerID": Long, "properties": {..}}; "properties" is always
 * present (empty when the event has none) and keeps the Java types of the event properties, since
 * cbModified compares invokedBy with the Integer 2 and casts performedTime and userID to Long.
 */
public class DlpCorpBoundaryListenerImpl implements CorpBoundaryListener {

	private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
	private static final String SOURCE_CLASS = DlpCorpBoundaryListenerImpl.class.getName();
	private static final String QUEUE_NAME = "dlp-cb-listener-data";

	@Override
	public void createCorporateBoundary(CorpBoundaryEvent corpBoundaryEvent) {
		// The operation name only goes into the file name. The processor reads the type.
		queueBoundaryEvent(corpBoundaryEvent, DlpListenerConstants.CORP_BOUNDARY_ADDED, "added");
	}

	@Override
	public void modifyCorporateBoundary(CorpBoundaryEvent corpBoundaryEvent) {
		queueBoundaryEvent(corpBoundaryEvent, DlpListenerConstants.CORP_BOUNDARY_MODIFIED, "modified");
	}

	@Override
	public void deleteCorporateBoundary(CorpBoundaryEvent corpBoundaryEvent) {
		queueBoundaryEvent(corpBoundaryEvent, DlpListenerConstants.CORP_BOUNDARY_DELETED, "deleted");
	}

	/**
	 * Any exception is logged and swallowed, so the operation that raised the event is never
	 * failed by the listener.
	 */
	private void queueBoundaryEvent(CorpBoundaryEvent corpBoundaryEvent, int operation, String operationName) {
		try {
			JSONObject queueData = fillCBJSON(corpBoundaryEvent);
			// Taken once, so the queued postTime and the file name always carry the same value.
			Long postTime = System.currentTimeMillis();
			if (queueData != null) {
				DCQueue queue = DCQueueHandler.getQueue(QUEUE_NAME);
				DCQueueData qData = new DCQueueData();
				qData.postTime = postTime;
				qData.queueDataType = operation;
				qData.queueData = queueData;
				// With postTime 1234 this gives "dlp-cb-listener-data-cb-added-1234.txt". Two
				// events of one operation in the same millisecond get the same file name.
				qData.fileName = QUEUE_NAME + "-cb-" + operationName + "-" + postTime + ".txt";
				// The event is non-null here, because fillCBJSON returns non-null only for a
				// non-null event.
				qData.customerID = corpBoundaryEvent.getCustomerID();
				queue.addToQueue(qData);
			}
		} catch (Exception e) {
			// The exception is passed as a format argument, so only its toString is logged and the
			// stack trace is lost.
			LOGGER.log(Level.SEVERE, "class : {0} , method : queueBoundaryEvent , operation : {1} :: {2}", new Object[]{SOURCE_CLASS, operation, e});
		}
	}

	/**
	 * Returns null when the event is null or when building the JSON throws, and nothing is queued
	 * then.
	 */
	private JSONObject fillCBJSON(CorpBoundaryEvent corpBoundaryEvent) {
		JSONObject jsonObject = null;
		try {
			if (corpBoundaryEvent != null) {
				jsonObject = new JSONObject();
				jsonObject.put("boundaryID", corpBoundaryEvent.getBoundaryID());
				jsonObject.put("customerID", corpBoundaryEvent.getCustomerID());
				// A null properties map still gives an empty object, so a reader can always get
				// "properties".
				jsonObject.put("properties", corpBoundaryEvent.getCorpBoundaryProps() != null
						? new JSONObject(corpBoundaryEvent.getCorpBoundaryProps()) : new JSONObject());
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "DlpCorpBoundaryListenerImpl :: fillCBJSON :: Exception", ex);
			// A partly built object is dropped so that a half-filled event is never queued.
			jsonObject = null;
		}
		return jsonObject;
	}
}
