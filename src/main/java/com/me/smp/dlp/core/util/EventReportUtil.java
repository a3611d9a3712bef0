/*
 * Turns event payloads sent as JSON strings into persistence rows and writes them in batches, and
 * also stores per-resource metric counters and per-label category file counts. There are two event
 * paths. addNewEvents reshapes each event into an intermediate JSON (getEventJSON,
 * getCommonDetails, getFileDetails) and addOrUpdateEvents then builds rows from it.
 * addDLPEventData builds rows directly through the processEventDataJSON chain. In both paths,
 * child rows (EventFiles, EventRules, false-positive and override rows) are linked to parent rows
 * through ids read from the freshly built parent rows, rows are flushed at 4000, and notification
 * mails are triggered only after all rows are written. The first path counts rows in the instance
 * field rowIndex, which therefore carries over between calls on one instance; the second path
 * threads a local count through its helpers' return values.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.dlp.api.v1.service.DlpPolicyDeployService;
import com.me.smp.dlp.core.constants.DataClassificationConstants;
import com.me.smp.dlp.core.constants.DlpBrowserConstants;
import com.me.smp.dlp.core.constants.DlpEventReportConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class EventReportUtil {

	private static final String SOURCE_CLASS = EventReportUtil.class.getName();
	/**
	 * Receives conversion and persistence errors from the event paths; the queue entry points log
	 * only the incoming resource id, on DLP_QUEUE_LOGGER.
	 */
	private static final Logger LOGGER = Logger.getLogger("DlpEventsLogger");
	private static final Logger DLP_QUEUE_LOGGER = Logger.getLogger("DlpQueueLogger");

	/**
	 * Running count of rows built by the row-builder methods of the addNewEvents path since the
	 * last flush; persistDO(DataObject) compares it to batchSize and resets it to zero when it
	 * writes.
	 */
	int rowIndex = 0;
	/**
	 * Flush threshold for rowIndex, so one pending data object holds roughly this many rows before
	 * it is written.
	 */
	int batchSize = 4000;

	/**
	 * Entry point for one queued payload: parses it, converts every event, writes the rows and
	 * triggers mails. A malformed single event is skipped, but a malformed wrapper, a failed write
	 * or a failed mail trigger is logged and rethrown to the caller.
	 */
	public void addNewEvents(String queueData) throws Exception {
		String sourceMethod = "addNewEvents";
		JSONArray eventArray = new JSONArray();
		List<Long> notifyResource = new ArrayList();
		try {
			JSONParser parser = new JSONParser();
			// The payload must be an object holding an "eventList" array and a numeric
			// "resourceID"; any other shape fails these casts and reaches the outer catch.
			JSONObject wrapperObject = (JSONObject) (parser.parse(queueData));

			JSONArray eventListJsonArray = (JSONArray) wrapperObject.get("eventList");
			Long resourceID = (Long) wrapperObject.get("resourceID");
			// The notification setting is looked up once per payload, so notifyResource holds
			// either this one resource id or nothing.
			if(new DlpPolicyDeployService().isNotificationEnabled(resourceID)) {
				notifyResource.add(resourceID);
			}
			for(Object object : eventListJsonArray) {
				// Per-event guard: a failing event is logged with its raw JSON and dropped, and
				// the remaining events are still converted and written.
				try {
					JSONObject eventJSON = this.getEventJSON((JSONObject) object, resourceID);
					// Converted events that carry an INVALID_DATA key are left out of the write.
					if (!eventJSON.containsKey("INVALID_DATA")) {
						eventArray.add(eventJSON);
					}
				} catch (final Exception exception) {
					LOGGER.log(Level.SEVERE, "Object Caused the issue : {0}", new Object[] {object.toString()});
					LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[] {SOURCE_CLASS, sourceMethod, exception});
				}
			}
			// All surviving events of the payload go to addOrUpdateEvents together; if eventArray
			// is empty, it builds no rows and no mails are queued.
			addOrUpdateEvents(eventArray,notifyResource);

		} catch (final Exception exception) {
			LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[] { SOURCE_CLASS,sourceMethod, exception });
			// Rethrown after logging so that the caller sees parse and persistence failures.
			throw exception;
		}

	}

	/**
	 * Flattens one event into a single JSON keyed by column names (USER, RESOURCE_ID, EVENT_*,
	 * BOUNDARY_*, e-mail fields, FILES_INFO) that addOrUpdateEvents turns into rows. Any missing
	 * field or mistyped value throws here, and addNewEvents then drops the event.
	 */
	private JSONObject getEventJSON(JSONObject eventData, Long resourceID) {
		String sourceMethod = "getEventJSON";
		JSONObject eventJSON = new JSONObject();

		try {

			Long eventType = (Long) eventData.get("eventType");
			JSONObject fileEventInfo = (JSONObject) eventData.get("fileEventInfo");
			eventJSON.put("USER", eventData.get("userLoggedIn"));
			eventJSON.put("RESOURCE_ID", resourceID);
			// Fills EVENT_TIME, EVENT_TYPE and the false-positive or justification keys first; an
			// event type matching none of the branches below then gets no BOUNDARY_TYPE or
			// BOUNDARY_VALUE at all.
			this.getCommonDetails(fileEventInfo,eventJSON);
			if (eventType.equals(DlpEventReportConstants.EXTERNAL_STORAGE_ID)) {
				JSONObject deviceInfo = (JSONObject) fileEventInfo.get("deviceInfo");
				String devicePath = (String) deviceInfo.get("deviceInstancePath");
				eventJSON.put("BOUNDARY_TYPE", DlpFalsePositiveConstants.CB_DEVICE_ID);
				eventJSON.put("BOUNDARY_VALUE", devicePath);

			} else if (eventType.equals(DlpEventReportConstants.WEB_UPLOAD_ID)) {
				eventJSON.put("BOUNDARY_TYPE", DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID);
				eventJSON.put("BOUNDARY_VALUE", fileEventInfo.get("hostname"));
			} else if (eventType.equals(DlpEventReportConstants.FILE_PRINT_ID)) {
				Long printerType = (Long) fileEventInfo.get("printerType");
				// Only the USB printer code gets the device id as boundary; every other printer
				// type is recorded as a network printer by name.
				if (printerType.equals(DlpEventReportConstants.USB_PRINTER)) {
					eventJSON.put("BOUNDARY_TYPE", DlpFalsePositiveConstants.CB_USB_PRINTER_ID);
					eventJSON.put("BOUNDARY_VALUE", fileEventInfo.get("deviceInstanceId"));
				} else {
					eventJSON.put("BOUNDARY_TYPE", DlpFalsePositiveConstants.CB_NET_PRINTER_ID);
					eventJSON.put("BOUNDARY_VALUE", fileEventInfo.get("printerName"));
				}
			} else if (eventType.equals(DlpEventReportConstants.MAIL_UPLOAD_ID)) {
				// Marker key read by addOrUpdateEvents: its presence alone makes that method build
				// an EmailDLP row for the event.
				eventJSON.put("isEmailDlpData", true);
				eventJSON.put("BOUNDARY_TYPE", DlpFalsePositiveConstants.CB_EMAIL_ID);
				// The boundary value for mail is the non-work domains joined as "a.com, b.com"; a
				// missing array gives an empty string.
				eventJSON.put("BOUNDARY_VALUE", convertArrayTOCSV((JSONArray) fileEventInfo.get("nonWorkDomains")));
				eventJSON.put("EMAIL_FROM", fileEventInfo.get("from"));
				eventJSON.put("EMAIL_TO", convertArrayTOCSV((JSONArray) fileEventInfo.get("to")));
				eventJSON.put("EMAIL_CC", convertArrayTOCSV((JSONArray) fileEventInfo.get("cc")));
				eventJSON.put("EMAIL_BCC", convertArrayTOCSV((JSONArray) fileEventInfo.get("bcc")));
				eventJSON.put("EMAIL_SUBJECT", fileEventInfo.get("subject"));
				eventJSON.put("EMAIL_BODY", fileEventInfo.get("body"));
				eventJSON.put("ATTACHMENTS", convertArrayTOCSV((JSONArray) fileEventInfo.get("attachmentsPath")));	
			}
			else if(eventType.equals(DlpEventReportConstants.FILE_ACCESS_ID))
			{
				String exeName = fileEventInfo.get("App").toString();
				// Keeps only the executable name after the last backslash, so
				// "C:\Apps\Tool\tool.exe" becomes "tool.exe"; with no backslash, lastIndexOf gives
				// -1 and the whole string is kept.
				exeName = exeName.substring(exeName.lastIndexOf('\\') + 1);
				eventJSON.put("BOUNDARY_TYPE", DlpFalsePositiveConstants.CB_ENTERPRISE_APP_ID);
				eventJSON.put("BOUNDARY_VALUE", exeName);
			}

			// Each entry of the parsed files array is replaced in place by its converted form, so
			// FILES_INFO holds the converted entries in their original order.
			JSONArray filesInfo = (JSONArray) eventData.get("filesInfo");
			for (int i = 0; i < filesInfo.size(); i++) {
				JSONObject fileDetails = this.getFileDetails((JSONObject) filesInfo.get(i));
				filesInfo.set(i, fileDetails);

			}
			eventJSON.put("FILES_INFO", filesInfo);

		} catch (final Exception exception) {
			LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[] { SOURCE_CLASS,sourceMethod, exception });
			throw exception;
		}

		return eventJSON;

	}

	/**
	 * Maps the agent's actionTaken code onto report columns. Plain block and allow codes set only
	 * EVENT_TYPE. The four false-positive codes also set FALSE_POSITIVE_IN (boundary or
	 * classification) and OVERRIDE_TYPE (pending approval for block, self-overridden for allow).
	 * Justification sets the override event type plus the justification id and comment. Any other
	 * code leaves EVENT_TYPE unset.
	 */
	private void getCommonDetails(JSONObject eventInfo,JSONObject eventDOObject) {
		String sourceMethod = "getCommonDetails";
		try {

			Long actionTaken = (Long) eventInfo.get("actionTaken");
			eventDOObject.put("EVENT_TIME", eventInfo.get("timestamp"));
			if (DlpEventReportConstants.BLOCKED.equals(actionTaken)) {
				eventDOObject.put("EVENT_TYPE", DlpFalsePositiveConstants.BLOCKED);
			} else if (DlpEventReportConstants.ALLOWED.contains(actionTaken)) {
				eventDOObject.put("EVENT_TYPE", DlpFalsePositiveConstants.ALLOWED);
			} else if (DlpEventReportConstants.FP_CB_BLOCK.equals(actionTaken)) {
				this.addEventType(eventDOObject, DlpFalsePositiveConstants.REPORT_FP, DlpFalsePositiveConstants.FP_CORPORATE_BOUNDARY, DlpFalsePositiveConstants.APPROVAL_PENDING);
			} else if (DlpEventReportConstants.FP_DC_BLOCK.equals(actionTaken)) {
				this.addEventType(eventDOObject, DlpFalsePositiveConstants.REPORT_FP, DlpFalsePositiveConstants.FP_DATA_CLASSIFICATION, DlpFalsePositiveConstants.APPROVAL_PENDING);
			} else if (DlpEventReportConstants.FP_CB_ALLOW.equals(actionTaken)) {
				this.addEventType(eventDOObject, DlpFalsePositiveConstants.OVERRIDE_SELF, DlpFalsePositiveConstants.FP_CORPORATE_BOUNDARY, DlpFalsePositiveConstants.SELF_OVERRIDDEN);
			} else if (DlpEventReportConstants.FP_DC_ALLOW.equals(actionTaken)) {
				this.addEventType(eventDOObject, DlpFalsePositiveConstants.OVERRIDE_SELF, DlpFalsePositiveConstants.FP_DATA_CLASSIFICATION, DlpFalsePositiveConstants.SELF_OVERRIDDEN);
			} else if (DlpEventReportConstants.JUSTIFICATION.equals(actionTaken)) {
				eventDOObject.put("EVENT_TYPE", DlpFalsePositiveConstants.OVERRIDE_SELF);
				// The key is spelled JUSTICATION_ID here and must stay identical to the key
				// addOrUpdateEvents checks to decide on a ResBusinessOverride row.
				eventDOObject.put("JUSTICATION_ID", eventInfo.get("justificationID"));
				eventDOObject.put("OVERRIDE_COMMENT", eventInfo.get("customJustificationInfo"));
			}

		} catch (final Exception exception) {
			LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[] { SOURCE_CLASS,sourceMethod, exception });
			throw exception;
		}
	}

	/**
	 * Writes the three false-positive columns together so that an event never carries one of them
	 * without the other two.
	 */
	private void addEventType(JSONObject eventDOObject, Long eventType,
			Long falsePositive, Long override) {
		String sourceMethod = "addEventType";
		try {
			eventDOObject.put("EVENT_TYPE", eventType);
			eventDOObject.put("FALSE_POSITIVE_IN", falsePositive);
			eventDOObject.put("OVERRIDE_TYPE", override);
		} catch (final Exception exception) {
			LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[] { SOURCE_CLASS,sourceMethod, exception });
			throw exception;
		}
	}

	/**
	 * Converts one file entry into FILE_NAME, FILE_EXTENSION, CLASSIFICATION_TYPE and either
	 * RULES_INFO (content match) or the rule and source lists from getContextDetails (every other
	 * match reason).
	 */
	private JSONObject getFileDetails(JSONObject fileInfo) {
		String sourceMethod = "getFileDetails";
		JSONObject fileJSON = new JSONObject();

		try {
			JSONObject aboutFile = (JSONObject) fileInfo.get("aboutFile");
			fileJSON.put("FILE_NAME", aboutFile.get("filePath"));
			String extension="*";
			// The extension starts as "*" and is overridden by a non-empty header format and then
			// by a non-empty meta format; header "pdf" with meta "docx" gives "docx", and both
			// empty or absent gives "*".
			if(aboutFile.containsKey("fileFormatHeader") && aboutFile.get("fileFormatHeader") != null)
			{
				String ext = (String) aboutFile.get("fileFormatHeader");
				if(!ext.isEmpty())
				{
					extension = ext;
				}
			}

			if(aboutFile.containsKey("fileFormatMeta") && aboutFile.get("fileFormatMeta") != null)
			{
				String ext = (String) aboutFile.get("fileFormatMeta");
				if(!ext.isEmpty())
				{
					extension = ext;
				}
			}
			fileJSON.put("FILE_EXTENSION", extension);
			Long matchReason = (Long) fileInfo.get("matchReason");
			// Only the content match reason reads fileContentInfo; every other matchReason value
			// is treated as a context match.
			if (matchReason.equals(DlpEventReportConstants.CONTENT)) {
				JSONObject fileContentInfo = (JSONObject) fileInfo.get("fileContentInfo");
				fileJSON.put("CLASSIFICATION_TYPE", DlpFalsePositiveConstants.CONTENT_CLASS);
				JSONArray allMatchedRules = (JSONArray) fileContentInfo.get("allMatchedRules");

				// Without a file-level labelId, no RULES_INFO is set, so only the file row is
				// built for this file.
				if(fileContentInfo.containsKey("labelId") && fileContentInfo.get("labelId") != null)
				{ 
					Object labelID = fileContentInfo.get("labelId");
					for(Object allMatchedRule : allMatchedRules)
					{
						JSONObject obj = (JSONObject)allMatchedRule;

						Long objectLabelID =  (Long) obj.get("labelId");
						// Only the first matched-rule entry whose labelId equals the file's label
						// is used; the break skips any later entries with the same label.
						if(labelID.equals(objectLabelID))
						{
							JSONArray tripletsArray = (JSONArray) obj.get("triplets");
							List<Properties> ruleDetailsList = new ArrayList();
							for(int j=0;j<tripletsArray.size();j++)
							{
								// A null source reason keeps SOURCE_TYPE out of content-rule
								// properties.
								this.getRuleDetails(null,(JSONObject) tripletsArray.get(j), ruleDetailsList);
							}
							fileJSON.put("RULES_INFO", ruleDetailsList);
							break;
						}
					}
				}
			} else {
				JSONObject fileContextInfo = (JSONObject) fileInfo.get("fileContextInfo");
				fileJSON.put("CLASSIFICATION_TYPE", DlpFalsePositiveConstants.CONTEXT_CLASS);
				// Runs after FILE_EXTENSION has been put on fileJSON, because the password-file
				// source branch in getContextDetails reads that value.
				this.getContextDetails(fileContextInfo,fileJSON);
			}


		} catch (final Exception exception) {
			LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[] { SOURCE_CLASS,sourceMethod, exception });
			throw exception;
		}
		return fileJSON;

	}

	/**
	 * Appends one Properties per rule in triplets.rules with DATARULE_ID, NO_OF_OCCURRENCES and,
	 * for context matches, the SOURCE_TYPE bit that produced it.
	 */
	private void getRuleDetails(Long sourceMatchReason,
			JSONObject triplets, List<Properties> ruleDetailsList) {
		String sourceMethod = "getRuleDetails";
		try {
			JSONArray rules = (JSONArray) triplets.get("rules");
			for(Object rule : rules)
			{
				JSONObject ruleObject = (JSONObject) rule;
				Long ruleID = (Long) ruleObject.get("ruleId");				
				// The key is read with the spelling "occurenceCount" as it arrives in the payload;
				// an absent key yields null.
				Long occurrenceCount = ruleObject.containsKey("occurenceCount") ? (Long)ruleObject.get("occurenceCount"):null;
				Properties props = new Properties();
				props.put("DATARULE_ID", ruleID);
				props.put("NO_OF_OCCURRENCES", occurrenceCount);
				if(sourceMatchReason != null) {
					props.put("SOURCE_TYPE", sourceMatchReason);
				}
				ruleDetailsList.add(props);
			}

		} catch (final Exception exception) {
			LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[] { SOURCE_CLASS,sourceMethod, exception });
			throw exception;
		}
	}

	/**
	 * Expands the context match reason mask into its individual source bits and records, per bit,
	 * either rule details (extension match) or one source entry with its type and value. Bits
	 * matching no branch are ignored.
	 */
	private void getContextDetails(JSONObject fileContextInfo, JSONObject fileDOJSON) 
	{
		try {
			List<Properties> ruleDetailsList;
			List<Properties> sourcesInfoList = new ArrayList();
			// For example, a mask holding the extension bit and the work-domain bit is handled as
			// two separate passes of the loop below.
			List<Long> reasons = this.getSourceMatchReasons((Long)fileContextInfo.get("matchReason"));
			JSONObject sourceInfo = (JSONObject) fileContextInfo.get("sourceInfo");
			for(Long sourceMatchReason : reasons) {
				if(sourceMatchReason.equals(DlpEventReportConstants.EXTENSION_MATCH)) {
					JSONObject contextMatch = (JSONObject) fileContextInfo.get("ContextMatches");
					JSONObject extensionObject = (JSONObject) contextMatch.get("fileExtensionMatch");
					JSONArray extensionArray = (JSONArray) extensionObject.get("fileExtensionMatchesTriplets");
					// Only the first extension-match entry and its first triplet are read; further
					// entries in either array are not converted.
					JSONObject tripletObject = (JSONObject) extensionArray.get(0);
					JSONArray tripletsArray = (JSONArray) tripletObject.get("triplets");
					JSONObject triplets = (JSONObject) tripletsArray.get(0);
					// A fresh list replaces RULES_INFO on each extension pass; since a mask holds
					// each bit once, this runs at most once per file.
					ruleDetailsList = new ArrayList();
					this.getRuleDetails(sourceMatchReason,triplets, ruleDetailsList);
					fileDOJSON.put("RULES_INFO", ruleDetailsList);

				}else if(sourceMatchReason.equals(DlpEventReportConstants.OUTLOOK_APPLICATION_SOURCE) || sourceMatchReason.equals(DlpEventReportConstants.OUTLOOK_CLIPBOARD_SOURCE)) {					
					JSONObject attachmentDownloaded = (JSONObject) sourceInfo.get("attachmentDownloadInfo");
					Properties  prop = new Properties();
					prop.put("SOURCE_TYPE", sourceMatchReason);
					// Only the first matched domain is kept as the source value.
					prop.put("SOURCE_VALUE", ((JSONArray) attachmentDownloaded.get("domainsMatched")).get(0));
					sourcesInfoList.add(prop);
				}else if(sourceMatchReason.equals(DlpEventReportConstants.WORK_APPLICATION_SOURCE)) {
					JSONObject workAppFileCreateInfo = (JSONObject) sourceInfo.get("workAppFileCreateInfo");
					JSONObject appInfo = (JSONObject) workAppFileCreateInfo.get("appInfo");
					Properties  prop = new Properties();
					prop.put("SOURCE_TYPE", sourceMatchReason);
					prop.put("SOURCE_VALUE",appInfo.get("productName"));
					sourcesInfoList.add(prop);
				}else if(sourceMatchReason.equals(DlpEventReportConstants.WORK_DOMAIN_SOURCE) || sourceMatchReason.equals(DlpEventReportConstants.WORK_DOMAIN_CLIPBOARD_SOURCE)) {
					JSONObject downloadFileInfo = (JSONObject) sourceInfo.get("downloadedFile");
					Properties  prop = new Properties();
					prop.put("SOURCE_TYPE", sourceMatchReason);
					prop.put("SOURCE_VALUE", downloadFileInfo.get("hostname"));
					sourcesInfoList.add(prop);
				}else if(sourceMatchReason.equals(DlpEventReportConstants.PASSWORD_FILE_SOURCE)) {
					Properties  prop = new Properties();
					prop.put("SOURCE_TYPE", sourceMatchReason);
					// The password-file source has no value of its own in the payload, so the
					// file's resolved extension (possibly "*") is stored instead.
					prop.put("SOURCE_VALUE", fileDOJSON.get("FILE_EXTENSION"));
					sourcesInfoList.add(prop);
				}

			} 
			// SOURCES_INFO is left absent rather than empty, which addOrUpdateEvents checks for
			// together with null.
			if(!sourcesInfoList.isEmpty()) {
				fileDOJSON.put("SOURCES_INFO", sourcesInfoList);
			}
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class :  {0}  , method : getContextDetails {1}", new Object[] {SOURCE_CLASS, exception });
			throw exception;
		}

	}

	// Splits the match reason bit mask into the values of its set bits, lowest first
	private List<Long> getSourceMatchReasons(Long sourceMatchReason) {
		List<Long> reasons = new ArrayList<>();
		String sourceBinary = Long.toBinaryString(sourceMatchReason);
		Integer start = 0;
		// Walks the set bits from the lowest upward. lastIndexOf("1") finds the lowest set bit,
		// and substring(lowestSetBitIndex) is that bit followed only by zeros. For a mask of 13 (binary
		// 1101) this yields 1, then 4, then 8. Each found value is subtracted, so the loop ends
		// once the remaining mask is zero.
		Integer lowestSetBitIndex = sourceBinary.lastIndexOf("1");
		// A mask of zero gives binary "0", where lastIndexOf("1") is -1, so the loop is skipped
		// and an empty list is returned.
		while(lowestSetBitIndex >= start)
		{
			String subString = sourceBinary.substring(lowestSetBitIndex);
			Long decimal = Long.parseLong(subString,2);
			reasons.add(decimal);
			sourceMatchReason = sourceMatchReason-decimal;
			sourceBinary = Long.toBinaryString(sourceMatchReason);
			lowestSetBitIndex = sourceBinary.lastIndexOf("1");
		}
		return reasons;
	}

	/**
	 * Builds and writes the rows for the converted events. Per event, it adds an optional EmailDLP
	 * row and a ResFileAudit row. Per file, it adds an EventFiles row plus false-positive or
	 * override rows, chosen by FALSE_POSITIVE_IN or the justification key. It flushes through
	 * persistDO between events, writes the remainder, and then sends one mail per customer for
	 * each of the two event kinds.
	 */
	private void addOrUpdateEvents(JSONArray eventArray, List<Long> notifyResource) throws Exception {
		DataObject newEventDO = SyMUtil.getPersistence().constructDataObject();
		// One timestamp is taken per call and stamped as LAST_UPDATED_TIME on every false-positive
		// row the call builds.
		Long currentTime = System.currentTimeMillis();
		Row emailDLPRow;
		Row resFileAuditRow;
		Row eventFilesRow;
		Boolean notifyEvent = null;
		Long customerId;
		Object fileAuditId;
		// Both maps go from customer id to the file audit ids to notify about, so each customer
		// gets one mail per kind.
		HashMap<Long, List<Object>> businessOverrideEvents = new HashMap();
		HashMap<Long,List<Object>> falsePositiveEvents = new HashMap();
		try {
			for (int index = 0; index < eventArray.size();  index++) {
				JSONObject eventJSON = (JSONObject) eventArray.get(index);
				emailDLPRow = null;
				// The e-mail row is added before the audit row, and its EMAIL_DETAIL_ID is passed
				// to every file row of the event.
				if (eventJSON.containsKey("isEmailDlpData")) {
					emailDLPRow = constructEmailReportRow(eventJSON);
					newEventDO.addRow(emailDLPRow);
				}
				resFileAuditRow = constructEventReportRow(eventJSON);
				Long resourceId = (Long) eventJSON.get("RESOURCE_ID");
				customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceId);
				// notifyResource comes from addNewEvents, so this is true only when the event's
				// resource had notifications enabled.
				notifyEvent = notifyResource.contains(resourceId);
				newEventDO.addRow(resFileAuditRow);
				
				// The id is read from the newly built row before it is written, and the same value
				// links the file rows; child rows therefore have to be built after their parent
				// row.
				fileAuditId = resFileAuditRow.get("FILE_AUDIT_ID");
				
				JSONArray filesInfo = (JSONArray) eventJSON.get("FILES_INFO");
				if (filesInfo != null) {
					for(Object object : filesInfo) {
						JSONObject fileInfo = (JSONObject) object;
						eventFilesRow = this.getFilesRow(resFileAuditRow.get("FILE_AUDIT_ID"),
								emailDLPRow != null ? emailDLPRow.get("EMAIL_DETAIL_ID") : null, fileInfo);
						newEventDO.addRow(eventFilesRow);
						Row ruleRow;
						// Classification false positives get one EventRules row plus one
						// ResFPDataClassification row per rule detail and per source entry, each
						// pair linked through EVENT_RULE_ID.
						if (eventJSON.get("FALSE_POSITIVE_IN") != null
								&& eventJSON.get("FALSE_POSITIVE_IN").equals(DlpFalsePositiveConstants.FP_DATA_CLASSIFICATION)) {

							List<Properties> rulesDetailsList = (List) fileInfo.get("RULES_INFO");
							if(rulesDetailsList != null && !rulesDetailsList.isEmpty())
							{
								for (Properties props : rulesDetailsList) {
									ruleRow = this.getEventRuleRow((Long) props.get("DATARULE_ID"),
											(Long) props.get("NO_OF_OCCURRENCES"), (Long) props.get("SOURCE_TYPE"), null,
											(Long) fileInfo.get("CLASSIFICATION_TYPE"), eventFilesRow.get("FILE_ID"));

									Row dataClassFP = this.getResFPDataClassRow(ruleRow.get("EVENT_RULE_ID"),
											(Long) eventJSON.get("OVERRIDE_TYPE"), currentTime);

									newEventDO.addRow(ruleRow);
									newEventDO.addRow(dataClassFP);

								}
							}
							List<Properties> sourceInfo = (List) fileInfo.get("SOURCES_INFO");
							if(sourceInfo != null && !sourceInfo.isEmpty()) {
								for(Properties sourceProp: sourceInfo) {
									ruleRow = this.getEventRuleRow(null, null, (Long) sourceProp.get("SOURCE_TYPE"), 
											(String) sourceProp.get("SOURCE_VALUE"), (Long) fileInfo.get("CLASSIFICATION_TYPE"),
											eventFilesRow.get("FILE_ID"));
									
									Row dataClassFP = this.getResFPDataClassRow(ruleRow.get("EVENT_RULE_ID"),
											(Long) eventJSON.get("OVERRIDE_TYPE"), currentTime);
									
									newEventDO.addRow(ruleRow);
									newEventDO.addRow(dataClassFP);
								}
							}
							// The audit id is appended once per file, so an event with three
							// flagged files puts its id into the customer's list three times.
							if(notifyEvent) {
								List<Object> eventList = falsePositiveEvents.containsKey(customerId) ? falsePositiveEvents.get(customerId) : new ArrayList();
								eventList.add(fileAuditId);
								falsePositiveEvents.put(customerId, eventList);
							}
							
						} else if (eventJSON.get("FALSE_POSITIVE_IN") != null
								&& eventJSON.get("FALSE_POSITIVE_IN").equals(DlpFalsePositiveConstants.FP_CORPORATE_BOUNDARY)) {
							Row corpBoundRow = this.getResFPCorpBoundaryRow(eventFilesRow.get("FILE_ID"),
									(Long) eventJSON.get("OVERRIDE_TYPE"), currentTime);
							newEventDO.addRow(corpBoundRow);
							if(notifyEvent) {
								List<Object> eventList = falsePositiveEvents.containsKey(customerId) ? falsePositiveEvents.get(customerId) : new ArrayList();
									eventList.add(fileAuditId);
									falsePositiveEvents.put(customerId, eventList);
							}

						} else if (eventJSON.containsKey("JUSTICATION_ID")) {

							Row overrideRow = this.getResBusinessOverrideRow(eventFilesRow.get("FILE_ID"),
									(Long) eventJSON.get("JUSTICATION_ID"),(String) eventJSON.get("OVERRIDE_COMMENT"));
							newEventDO.addRow(overrideRow);
							if(notifyEvent) {
								List<Object> eventList = businessOverrideEvents.containsKey(customerId) ? businessOverrideEvents.get(customerId) : new ArrayList();
								eventList.add(fileAuditId);
								businessOverrideEvents.put(customerId, eventList);
								
							}
						}

					}
				}
				// The flush check runs only after all rows of an event are added, so one event's
				// rows are never split between two writes, and a batch can exceed batchSize by the
				// size of the last event.
				newEventDO = this.persistDO(newEventDO);
			}
			// Writes whatever is left below the threshold; an empty data object is not written.
			if (!newEventDO.isEmpty()) {
				SyMUtil.getPersistence().update(newEventDO);
			}
			// Mails are triggered only after every row is written, so a failed write stops all
			// mails; the boolean is true for business-override lists and false for false-positive
			// lists.
			DlpSettingsUtil dlpSettingsUtil = new DlpSettingsUtil();
			for(Map.Entry<Long, List<Object>> entry:businessOverrideEvents.entrySet()) {
				dlpSettingsUtil.triggerEventNotificationMail(entry.getKey(), entry.getValue(),true);
			}
			for(Map.Entry<Long, List<Object>> entry:falsePositiveEvents.entrySet()) {
				dlpSettingsUtil.triggerEventNotificationMail(entry.getKey(), entry.getValue(),false);
			}

		} catch (final Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} , method : addOrUpdateEvents {1}", new Object[] { SOURCE_CLASS,exception});
			throw exception;
		}
	}
	/**
	 * Copies the e-mail fields of a converted event into a new EmailDLP row and counts it in
	 * rowIndex. EMAIL_SENT_TIME takes the event time.
	 */
	private Row constructEmailReportRow(JSONObject eventJSON) {
		rowIndex++;
		Row emailDLPRow = new Row("EmailDLP");
		try {
			emailDLPRow.set("RESOURCE_ID", eventJSON.get("RESOURCE_ID"));
			emailDLPRow.set("EMAIL_FROM", eventJSON.get("EMAIL_FROM"));
			emailDLPRow.set("USER", eventJSON.get("USER"));
			emailDLPRow.set("EMAIL_TO", eventJSON.get("EMAIL_TO"));
			emailDLPRow.set("EMAIL_SUBJECT", eventJSON.get("EMAIL_SUBJECT"));
			emailDLPRow.set("EMAIL_CC", eventJSON.get("EMAIL_CC"));
			emailDLPRow.set("EMAIL_BCC", eventJSON.get("EMAIL_BCC"));
			emailDLPRow.set("ATTACHMENTS", eventJSON.get("ATTACHMENTS"));
			emailDLPRow.set("EMAIL_SENT_TIME", eventJSON.get("EVENT_TIME"));
			emailDLPRow.set("EVENT_TYPE", eventJSON.get("EVENT_TYPE"));
			emailDLPRow.set("EMAIL_BODY", eventJSON.get("EMAIL_BODY"));
			return emailDLPRow;
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} , method : constructEmailReportRow {1}", new Object[] {SOURCE_CLASS,exception });
			throw exception;
		}
	}

	/**
	 * Builds the parent ResFileAudit row of an event from the flattened JSON and counts it in
	 * rowIndex; unset JSON keys are set as null column values.
	 */
	private Row constructEventReportRow(JSONObject eventJSON) {
		rowIndex++;
		Row dlpAuditRow = new Row("ResFileAudit");
		try {
			dlpAuditRow.set("RESOURCE_ID", eventJSON.get("RESOURCE_ID"));
			dlpAuditRow.set("USER", eventJSON.get("USER"));
			dlpAuditRow.set("EVENT_TYPE", eventJSON.get("EVENT_TYPE"));
			dlpAuditRow.set("EVENT_TIME", eventJSON.get("EVENT_TIME"));
			dlpAuditRow.set("BOUNDARY_TYPE", eventJSON.get("BOUNDARY_TYPE"));
			dlpAuditRow.set("BOUNDARY_VALUE", eventJSON.get("BOUNDARY_VALUE"));
			return dlpAuditRow;
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} , method : constructEventReportRow {1}", exception);
			throw exception;
		}

	}
	/**
	 * Builds one EventFiles row linked to its audit row and, for mail events, to the e-mail row
	 * (null otherwise), and counts it toward the batch.
	 */
	private Row getFilesRow(Object fileAuditID,Object emailAuditID, JSONObject fileInfo) 
	{
		rowIndex++;
		Row filesRow = new Row("EventFiles");
		try {
			filesRow.set("FILE_AUDIT_ID", fileAuditID);
			filesRow.set("EMAIL_DETAIL_ID", emailAuditID);
			filesRow.set("FILE_NAME", fileInfo.get("FILE_NAME"));
			filesRow.set("FILE_EXTENSION", fileInfo.get("FILE_EXTENSION"));
			return filesRow;
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} , method : getFilesRow {1}", new Object[] {SOURCE_CLASS, exception });
			throw exception;
		}
	}
	/**
	 * Builds an EventRules row. Rule-detail rows pass a rule id and occurrence count with no
	 * source value; source rows pass null for both and carry the source type and value instead.
	 */
	private Row getEventRuleRow(Long ruleID, Long occurance, Long sourceType, String sourceValue ,Long classificationType, Object fileID)
	{
		rowIndex++;
		Row eventRuleRow = new Row("EventRules");
		eventRuleRow.set("FILE_ID", fileID);
		eventRuleRow.set("CLASSIFICATION_TYPE", classificationType);
		eventRuleRow.set("NO_OF_OCCURRENCES", occurance);
		eventRuleRow.set("DATARULE_ID", ruleID);
		eventRuleRow.set("SOURCE_TYPE", sourceType);
		eventRuleRow.set("SOURCE_VALUE", sourceValue);
		return eventRuleRow;

	}
	/**
	 * Builds the classification false-positive row for one EventRules row; overrideType is pending
	 * approval or self-overridden, as set by getCommonDetails.
	 */
	private Row getResFPDataClassRow(Object eventRuleID , Long overrideType,Long currentTime)
	{
		rowIndex++;
		Row dataClassFP = new Row("ResFPDataClassification");
		dataClassFP.set("EVENT_RULE_ID", eventRuleID);
		dataClassFP.set("OVERRIDE_TYPE", overrideType);
		dataClassFP.set("LAST_UPDATED_TIME", currentTime);
		return dataClassFP;
	}
	/**
	 * Boundary false positives attach to the file row directly, since no rule rows exist for them.
	 */
	private Row getResFPCorpBoundaryRow(Object fileID , Long overrideType,Long currentTime)
	{
		rowIndex++;
		Row corpBoundaryFP = new Row("ResFPCorporateBoundary");
		corpBoundaryFP.set("FILE_ID", fileID);
		corpBoundaryFP.set("OVERRIDE_TYPE", overrideType);
		corpBoundaryFP.set("LAST_UPDATED_TIME", currentTime);
		return corpBoundaryFP;
	}
	/**
	 * Builds the justification row for one file row.
	 */
	private Row getResBusinessOverrideRow(Object fileID , Long justificationID,String comment)
	{
		rowIndex++;
		Row businessOverride = new Row("ResBusinessOverride");
		businessOverride.set("FILE_ID", fileID);
		businessOverride.set("JUSTICATION_ID", justificationID);
		// Null and empty comments are both left unset on the row.
		if(comment != null && !comment.isEmpty()) {
			businessOverride.set("OVERRIDE_COMMENT", comment);
		}
		return businessOverride;
	}

	// Writes the collected rows once the batch size is reached and starts a fresh data object
	private DataObject persistDO(DataObject newEventDO) throws DataAccessException
	{
		if (rowIndex >= batchSize) {
			SyMUtil.getPersistence().update(newEventDO);
			newEventDO = new WritableDataObject();
			rowIndex = 0;
		}
		return newEventDO;

	}
	private String convertArrayTOCSV(JSONArray mails) {
		ArrayList<String> mailList = new ArrayList();
		try {
			if (mails != null) {
				for (int i =0; i < mails.size(); i++) {
					mailList.add((String) mails.get(i));
				}
			}
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} , method : convertArrayTOCSV {1}", new Object[] {
					SOURCE_CLASS, exception });
			throw exception;
		}
		return String.join(", ", mailList);
	}

	/**
	 * Parses a label distribution payload and stores its category counts for the payload's
	 * resourceID.
	 */
	public void addContentDistribution(String data)
			throws DataAccessException, ParseException {
		JSONParser jsonParser = new JSONParser();
		JSONObject jsonObject = (JSONObject) jsonParser.parse(data);
		Long resourceID = (Long) jsonObject.get("resourceID");
		DLP_QUEUE_LOGGER.log(Level.INFO, "resource ID - {0}", new Object[] { resourceID });
		this.updateCategoryInfo(jsonObject, resourceID);
	}

	/**
	 * Upserts the single metric counter row of a resource: when no DLPEventMetrackData row has
	 * this RESOURCE_ID, a new one is added, and otherwise the existing row's counters are
	 * overwritten with the payload values. Absent payload keys are written as null in both cases.
	 */
	public void addOrUpdateDlpMetrackEventData(String data) throws DataAccessException, ParseException {
		JSONParser jsonParser = new JSONParser();
		JSONObject jsonObject = (JSONObject) jsonParser.parse(data);
		Long resourceID = (Long) jsonObject.get("ResourceId");
		DLP_QUEUE_LOGGER.log(Level.INFO, "resource ID - {0}", new Object[] { resourceID });

		// Unlike the other payloads, this one names its resource key "ResourceId".
		Criteria resourceIdCriteria = new Criteria(Column.getColumn("DLPEventMetrackData", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
		DataObject dataObject = DataAccess.get("DLPEventMetrackData", resourceIdCriteria);

		if(dataObject.isEmpty()) {
			Row row = new Row("DLPEventMetrackData");
			row.set("RESOURCE_ID",resourceID);
			row.set("IMMEDIATE_POST_COUNT",jsonObject.get("ImmediatePostCount"));
			row.set("FILE_ACCESS_INSIDE_BOUNDARY_EVENT",jsonObject.get("FileAccessInsideBoundaryEvent"));
			row.set("FILE_UPLOAD_INSIDE_BOUNDARY_EVENT",jsonObject.get("FileUploadInsideBoundaryEvent"));
			row.set("EMAIL_INSIDE_BOUNDARY_EVENT",jsonObject.get("EmailInsideBoundaryEvent"));
			row.set("EXTERNAL_STORAGE_INSIDE_BOUNDARY_EVENT",jsonObject.get("ExternalStorageInsideBoundaryEvent"));
			row.set("FILE_ACCESS_ARCHIVE_FILE_COUNT",jsonObject.get("FileAccessArchiveFileCount"));
			row.set("AUDIT_EVENT_ARCHIVE_FILE_COUNT",jsonObject.get("AuditEventArchiveFileCount"));
			row.set("PRINTING_INSIDE_BOUNDARY_EVENT",jsonObject.get("PrintingInsideBoundaryEvent"));
			dataObject.addRow(row);
		}else {
			// getRow returns the first row for the table, so only one row per resource is updated.
			Row row = dataObject.getRow("DLPEventMetrackData");
			row.set("IMMEDIATE_POST_COUNT",jsonObject.get("ImmediatePostCount"));	
			row.set("FILE_ACCESS_INSIDE_BOUNDARY_EVENT",jsonObject.get("FileAccessInsideBoundaryEvent"));
			row.set("FILE_UPLOAD_INSIDE_BOUNDARY_EVENT",jsonObject.get("FileUploadInsideBoundaryEvent"));
			row.set("EMAIL_INSIDE_BOUNDARY_EVENT",jsonObject.get("EmailInsideBoundaryEvent"));
			row.set("EXTERNAL_STORAGE_INSIDE_BOUNDARY_EVENT",jsonObject.get("ExternalStorageInsideBoundaryEvent"));
			row.set("FILE_ACCESS_ARCHIVE_FILE_COUNT",jsonObject.get("FileAccessArchiveFileCount"));
			row.set("AUDIT_EVENT_ARCHIVE_FILE_COUNT",jsonObject.get("AuditEventArchiveFileCount"));
			row.set("PRINTING_INSIDE_BOUNDARY_EVENT",jsonObject.get("PrintingInsideBoundaryEvent"));
			dataObject.updateRow(row);
		}
		SyMUtil.getPersistence().update(dataObject);

	}

	/**
	 * Adds one DataCategoryReport row per label and category pair, for example two labels with
	 * three categories each gives six rows, all written in one update without reading existing
	 * rows first.
	 */
	private void updateCategoryInfo(JSONObject jsonObject, Long resourceID) throws DataAccessException {
		JSONArray labelArray = (JSONArray) jsonObject.get("labelIdDistribution");
		DataObject dataObject = SyMUtil.getPersistence().constructDataObject();

		for (Object value : labelArray) {
			JSONObject labelObject = (JSONObject) value;
			Long labelID = (Long) labelObject.get("labelID");
			JSONArray categoryArray = (JSONArray) labelObject.get("categoryIdDistribution");
			for (Object o : categoryArray) {
				JSONObject categoryObject = (JSONObject) o;
				Row dataCategoryRow = new Row("DataCategoryReport");
				dataCategoryRow.set("RESOURCE_ID", resourceID);
				dataCategoryRow.set("LABEL_ID", labelID);
				dataCategoryRow.set("CATEGORY_ID", categoryObject.get("categoryID"));
				dataCategoryRow.set("CATEGORY_FILE_COUNT", categoryObject.get("categoryFileCount"));
				dataObject.addRow(dataCategoryRow);
			}
		}
		SyMUtil.getPersistence().update(dataObject);

	}

	/**
	 * Entry point for the newer event payload shape: the same "eventList" and "resourceID"
	 * wrapper, with each entry holding "eventType" and "eventData". Unlike addNewEvents, any
	 * failing event aborts the whole payload.
	 */
	public void addDLPEventData(String queueData) throws Exception {
		JSONParser parser = new JSONParser();
		JSONObject wrapperObject = (JSONObject) (parser.parse(queueData));
		JSONArray eventListJsonArray = (JSONArray) wrapperObject.get("eventList");
		Long resourceID = (Long) wrapperObject.get("resourceID");
		DLP_QUEUE_LOGGER.log(Level.INFO, "resource ID - {0}", new Object[] { resourceID });
		addOrUpdateEventsData(eventListJsonArray,resourceID);
	}

	/**
	 * Builds rows for all events of one resource through processEventDataJSON, flushes at 4000
	 * rows, writes the rest, and then sends at most two mails for the resource's customer.
	 */
	private void addOrUpdateEventsData(JSONArray eventArray,	Long resourceID) throws Exception {
		DataObject newEventDO = SyMUtil.getPersistence().constructDataObject();
		Long currentTime = System.currentTimeMillis();
		JSONObject eventData;
		// Rows pending in newEventDO, returned and updated by each helper in the chain; it
		// replaces rowIndex for this path.
		int rowCount = 0;
		// The notification setting and the customer are fixed per payload, because all events here
		// share one resource.
		boolean isNotificationEnabled = new DlpPolicyDeployService().isNotificationEnabled(resourceID);		
		List<Object> falsePositiveEventsFileAuditIDs = new ArrayList();
		List<Object> businessOverrideEventsFileAuditIDs = new ArrayList();
		for (int index = 0; index < eventArray.size();  index++) {
			JSONObject eventJSON = (JSONObject) eventArray.get(index);

			// A new audit row per event; its FILE_AUDIT_ID links the event's file rows built
			// further down the chain.
			Row resFileAuditRow = new Row("ResFileAudit");
			resFileAuditRow.set("RESOURCE_ID", resourceID);
			eventData = (JSONObject) eventJSON.get("eventData");			
			rowCount = this.processEventDataJSON(eventData, currentTime, newEventDO,
					rowCount, resFileAuditRow, (Long) eventJSON.get("eventType"), isNotificationEnabled, falsePositiveEventsFileAuditIDs, businessOverrideEventsFileAuditIDs);
			newEventDO = this.persistDO(newEventDO,rowCount);
			// persistDO(DataObject, int) does not reset the count itself; an empty returned object
			// shows that a flush happened, and the count restarts from zero.
			if(newEventDO.isEmpty()) {
				rowCount = 0;
			}
		}
		// Writes the rows left below the threshold.
		if (!newEventDO.isEmpty()) {
			SyMUtil.getPersistence().update(newEventDO);
		}
		// Each non-empty list produces one mail; false-positive ids are sent with false and
		// justification ids with true.
		if(isNotificationEnabled) {
			Long customerID = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
			DlpSettingsUtil dlpSettingsUtil = new DlpSettingsUtil();
			if(!falsePositiveEventsFileAuditIDs.isEmpty()) {
				dlpSettingsUtil.triggerEventNotificationMail(customerID, falsePositiveEventsFileAuditIDs,false);
			}
			if(!businessOverrideEventsFileAuditIDs.isEmpty()) {
				dlpSettingsUtil.triggerEventNotificationMail(customerID, businessOverrideEventsFileAuditIDs,true);
			}
		}

	}

	/**
	 * Fills the audit row of one event and adds the event's rows in a fixed order: optional
	 * EmailDLP row, ResFileAudit row, then file, override and rule rows. Returns rowCount
	 * increased by every row added.
	 */
	private int processEventDataJSON(JSONObject eventData, Long currentTime,
			DataObject newEventDO, int rowCount, Row resFileAuditRow, Long eventType,
			boolean isNotificationEnabled, List<Object> falsePositiveEventsFileAuditIDs,
			List<Object> businessOverrideEventsFileAuditIDs) 
					throws DataAccessException {
		JSONObject userDetails = (JSONObject) eventData.get("userDetails");
		this.processUserDetailsJSON(userDetails, resFileAuditRow);		
		JSONObject policyDetails = (JSONObject) eventData.get("policyDetails");
		// Policy details must be read first: they set EVENT_TYPE on the audit row and return the
		// actionTaken and justification values used for the notification lists and all child rows.
		Properties requiredProperties = this.processPolicyDetailsJSON(policyDetails, resFileAuditRow);
		if (isNotificationEnabled) {
			addFileAuditIDForNotification(resFileAuditRow.get("FILE_AUDIT_ID"), requiredProperties,
					falsePositiveEventsFileAuditIDs, businessOverrideEventsFileAuditIDs);
		}
		// EVENT_TIME is set before the mail branch because the e-mail row copies it along with
		// EVENT_TYPE and USER from the audit row.
		resFileAuditRow.set("EVENT_TIME", eventData.get("timestamp"));
		Row emailDLPRow = null;
		if (eventType.equals(DlpEventReportConstants.EXTERNAL_STORAGE_ID)) {
			JSONObject deviceInfo = (JSONObject) eventData.get("deviceInfo");
			resFileAuditRow.set("BOUNDARY_TYPE", DlpFalsePositiveConstants.CB_DEVICE_ID);
			resFileAuditRow.set("BOUNDARY_VALUE", deviceInfo.get("deviceInstancePath"));
		}
		else if (eventType.equals(DlpEventReportConstants.WEB_UPLOAD_ID)) {
			Long browserAgentLabelId = (Long) eventData.get("browserLabelId");
			String hostName = (String) eventData.get("hostname");
			resFileAuditRow.set("BOUNDARY_TYPE", DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID);
			// StringUtils.isEmpty is true for null and "", so a web upload without a hostname
			// records the browser name looked up by its label id instead.
			resFileAuditRow.set("BOUNDARY_VALUE" ,StringUtils.isEmpty(hostName) ? DlpBrowserConstants.DLP_AGENT_BROWSER_IDS.get(browserAgentLabelId) : hostName);

		} 
		else if (eventType.equals(DlpEventReportConstants.FILE_PRINT_ID)) {
			Long printerType = (Long) eventData.get("printerType");
			if (printerType.equals(DlpEventReportConstants.USB_PRINTER)) {
				resFileAuditRow.set("BOUNDARY_TYPE", DlpFalsePositiveConstants.CB_USB_PRINTER_ID);
				resFileAuditRow.set("BOUNDARY_VALUE", eventData.get("deviceInstanceId"));
			} else {
				resFileAuditRow.set("BOUNDARY_TYPE", DlpFalsePositiveConstants.CB_NET_PRINTER_ID);
				resFileAuditRow.set("BOUNDARY_VALUE", eventData.get("printerName"));
			}
			// The printed document's name is written into the first matched entry's metaData as
			// "location", which processMetaDataJSON later reads as FILE_NAME; this must happen
			// before processSensitiveDataMatchedJSON runs.
			addMetaDataJSONIntoSensitiveDataMatchedJSON((JSONArray) eventData.get("sensitiveDataMatched"),
					(String) eventData.get("documentName"));
		} 
		else if (eventType.equals(DlpEventReportConstants.MAIL_UPLOAD_ID)) {
			resFileAuditRow.set("BOUNDARY_TYPE", DlpFalsePositiveConstants.CB_EMAIL_ID);
			resFileAuditRow.set("BOUNDARY_VALUE", convertArrayTOCSV((JSONArray) eventData.get("nonWorkDomains")));
			emailDLPRow = new Row("EmailDLP");
			emailDLPRow.set("RESOURCE_ID", resFileAuditRow.get("RESOURCE_ID"));
			emailDLPRow.set("EMAIL_SENT_TIME", resFileAuditRow.get("EVENT_TIME"));
			emailDLPRow.set("EVENT_TYPE", resFileAuditRow.get("EVENT_TYPE"));
			emailDLPRow.set("USER", resFileAuditRow.get("USER"));
			emailDLPRow.set("EMAIL_FROM", eventData.get("from"));
			emailDLPRow.set("EMAIL_TO", convertArrayTOCSV((JSONArray) eventData.get("to")));
			emailDLPRow.set("EMAIL_SUBJECT", eventData.get("subject"));
			emailDLPRow.set("EMAIL_CC", convertArrayTOCSV((JSONArray) eventData.get("cc")));
			emailDLPRow.set("EMAIL_BCC", convertArrayTOCSV((JSONArray) eventData.get("bcc")));
			emailDLPRow.set("EMAIL_BODY", eventData.get("body"));
			// Attachments arrive here as objects, so only their "name" values are joined, unlike
			// the flat string arrays of the recipients.
			emailDLPRow.set("ATTACHMENTS", getCommaSeparatedAttachments((JSONArray) eventData.get("attachments")));
			newEventDO.addRow(emailDLPRow);
			rowCount++;
		}
		else if(eventType.equals(DlpEventReportConstants.FILE_ACCESS_ID))
		{
			String exeName = eventData.get("exePath").toString();
			exeName = exeName.substring(exeName.lastIndexOf('\\') + 1);
			resFileAuditRow.set("BOUNDARY_TYPE", DlpFalsePositiveConstants.CB_ENTERPRISE_APP_ID);
			resFileAuditRow.set("BOUNDARY_VALUE", exeName);
		}
		// The audit row is added after the e-mail row and counted; the e-mail id passed on below
		// is null for non-mail events.
		newEventDO.addRow(resFileAuditRow);
		rowCount++;
		rowCount = this.processSensitiveDataMatchedJSON(
				(JSONArray) eventData.get("sensitiveDataMatched"), currentTime, newEventDO, rowCount,
				resFileAuditRow.get("FILE_AUDIT_ID"), emailDLPRow != null ? emailDLPRow.get("EMAIL_DETAIL_ID") : null, requiredProperties);
		return rowCount;
	}

	/**
	 * Only userName is taken from the user details block.
	 */
	private void processUserDetailsJSON(JSONObject userDetails,
			Row resFileAuditRow) {
		resFileAuditRow.set("USER", userDetails.get("userName"));
	}

	/**
	 * Sets EVENT_TYPE from actionTaken and returns the values the rest of the chain needs. Here
	 * the boundary and classification false-positive codes both map to the same event type; the
	 * distinction survives only through actionTaken in the returned properties.
	 */
	private Properties processPolicyDetailsJSON(JSONObject policyDetails,
			Row resFileAuditRow) {
		Long actionTaken = (Long) policyDetails.get("actionTaken");
		Properties requiredProperties = new Properties();
		requiredProperties.put("actionTaken",actionTaken);
		if (DlpEventReportConstants.BLOCKED.equals(actionTaken)) {
			resFileAuditRow.set("EVENT_TYPE", DlpFalsePositiveConstants.BLOCKED);
		} else if (DlpEventReportConstants.ALLOWED.contains(actionTaken)) {
			resFileAuditRow.set("EVENT_TYPE", DlpFalsePositiveConstants.ALLOWED);
		} else if (DlpEventReportConstants.FP_DC_BLOCK.equals(actionTaken) || DlpEventReportConstants.FP_CB_BLOCK.equals(actionTaken)) {
			resFileAuditRow.set("EVENT_TYPE", DlpFalsePositiveConstants.REPORT_FP);
		} else if (DlpEventReportConstants.FP_DC_ALLOW.equals(actionTaken) || DlpEventReportConstants.FP_CB_ALLOW.equals(actionTaken)) {
			resFileAuditRow.set("EVENT_TYPE", DlpFalsePositiveConstants.OVERRIDE_SELF);
		} else if (DlpEventReportConstants.JUSTIFICATION.equals(actionTaken)) {
			resFileAuditRow.set("EVENT_TYPE", DlpFalsePositiveConstants.OVERRIDE_SELF);
			requiredProperties.put("JUSTICATION_ID", policyDetails.get("justificationId"));
			Object customJustificationInfo = policyDetails.get("customJustificationInfo");
			// Properties, being a Hashtable, rejects null values, so the comment is stored only
			// when the payload has one; downstream code then reads it back as null.
			if(customJustificationInfo != null)
			{
				requiredProperties.put("OVERRIDE_COMMENT",customJustificationInfo);
			}
		}
		return requiredProperties;
	}

	/**
	 * Wraps the document name into a metaData object on the first sensitive-data entry only; later
	 * entries keep whatever metaData they already carry.
	 */
	private void addMetaDataJSONIntoSensitiveDataMatchedJSON(
			JSONArray sensitiveDataMatchedArray, String documentName) {
		JSONObject metaData = new JSONObject();
		metaData.put("location", documentName);
		JSONObject sensitiveDataMatchedJSON = (JSONObject) sensitiveDataMatchedArray.get(0);
		sensitiveDataMatchedJSON.put("metaData", metaData);
	}

	/**
	 * Joins attachment names with ", "; a null array gives an empty string.
	 */
	private String getCommaSeparatedAttachments(JSONArray attachments) {
		List<String> attachmentsList = new ArrayList<>();
		if (attachments != null) {
			for (int i = 0; i < attachments.size(); i++) {
				JSONObject attachmentObject = (JSONObject) attachments.get(i);
				attachmentsList.add((String) attachmentObject.get("name"));
			}
		}
		return String.join(", ", attachmentsList);
	}

	/**
	 * Derives the per-event override values once and then builds one EventFiles row per
	 * sensitive-data entry, each linked to the audit row and, for mail, to the e-mail row.
	 */
	private int processSensitiveDataMatchedJSON(
			JSONArray sensitiveDataMatchedArray, Long currentTime,
			DataObject newEventDO, int rowCount, Object fileAuditID, Object emailDetailID, Properties requiredProperties) 
					throws DataAccessException {
		Long actionTaken = (Long) requiredProperties.get("actionTaken");
		Row eventFilesRow;
		Object justificationID=null;
		Object overrideComment=null;
		Object overrideType = null;
		// Justification events carry the justification id and comment; false-positive block codes
		// give pending approval and allow codes give self-overridden; every other code leaves all
		// three as null.
		if(actionTaken.equals(DlpEventReportConstants.JUSTIFICATION)) {
			justificationID = requiredProperties.get("JUSTICATION_ID");
			overrideComment = requiredProperties.get("OVERRIDE_COMMENT");
		} else if(actionTaken.equals(DlpEventReportConstants.FP_CB_BLOCK) || actionTaken.equals(DlpEventReportConstants.FP_DC_BLOCK)) {
			overrideType = DlpFalsePositiveConstants.APPROVAL_PENDING;
		} else if(actionTaken.equals(DlpEventReportConstants.FP_CB_ALLOW) || actionTaken.equals(DlpEventReportConstants.FP_DC_ALLOW)) {
			overrideType = DlpFalsePositiveConstants.SELF_OVERRIDDEN;
		}
		for (int i = 0; i < sensitiveDataMatchedArray.size(); i++) {
			eventFilesRow = new Row("EventFiles");
			eventFilesRow.set("FILE_AUDIT_ID", fileAuditID);
			eventFilesRow.set("EMAIL_DETAIL_ID", emailDetailID);
			rowCount = this.processFileDetailsJSON(
				(JSONObject) sensitiveDataMatchedArray.get(i), currentTime, newEventDO, rowCount,
				eventFilesRow, actionTaken, justificationID, overrideComment, overrideType);
		}
		return rowCount;
	}

	/**
	 * Adds the file row and then, per action, a justification row or a boundary false-positive row
	 * for that file; classification false positives are added per rule inside
	 * processClassificationJSON.
	 */
	private int processFileDetailsJSON(JSONObject sensitiveDataMatchedObj,
			Long currentTime, DataObject newEventDO, int rowCount, Row eventFilesRow,
			Long actionTaken, Object justificationID, Object overrideComment, Object overrideType) throws DataAccessException {
		Row resBusinessOverrideRow;
		String sourceFileExtension = this.processMetaDataJSON(
				(JSONObject) sensitiveDataMatchedObj.get("metaData"), eventFilesRow);
		newEventDO.addRow(eventFilesRow);
		rowCount++;
		Row resFPCorpBoundaryRow;
		// FILE_ID is read from the new row to link every child row built for this file.
		Object fileID = eventFilesRow.get("FILE_ID");		
		if(actionTaken.equals(DlpEventReportConstants.JUSTIFICATION)) {
			resBusinessOverrideRow = new Row("ResBusinessOverride");
			resBusinessOverrideRow.set("FILE_ID", fileID);
			resBusinessOverrideRow.set("JUSTICATION_ID", justificationID);
			resBusinessOverrideRow.set("OVERRIDE_COMMENT", overrideComment);
			newEventDO.addRow(resBusinessOverrideRow);
			rowCount++;
		} else if(actionTaken.equals(DlpEventReportConstants.FP_CB_ALLOW) || actionTaken.equals(DlpEventReportConstants.FP_CB_BLOCK)) {
			resFPCorpBoundaryRow = new Row("ResFPCorporateBoundary");
			resFPCorpBoundaryRow.set("FILE_ID", fileID);
			resFPCorpBoundaryRow.set("OVERRIDE_TYPE", overrideType);
			resFPCorpBoundaryRow.set("LAST_UPDATED_TIME", currentTime);
			newEventDO.addRow(resFPCorpBoundaryRow);
			rowCount++;
		}

		rowCount = this.processClassificationJSON(
				(JSONObject) sensitiveDataMatchedObj.get("classification"), currentTime, newEventDO,
				rowCount, actionTaken, overrideType, fileID, sourceFileExtension);
		return rowCount;
	}

	/**
	 * Sets FILE_NAME and FILE_EXTENSION and returns the extension for the password-file source
	 * value. The default is "*", a non-empty header extension replaces it, and a non-empty name
	 * extension replaces that, so header "zip" with name "docx" gives "docx".
	 */
	private String processMetaDataJSON(JSONObject metaData, Row eventFilesRow) {
		eventFilesRow.set("FILE_NAME", metaData.get("location"));
		String extension="*";
		if(metaData.containsKey("fileExtensionInHeader") 
				&& metaData.get("fileExtensionInHeader") != null)
		{

			String ext = (String) metaData.get("fileExtensionInHeader");
			if(!ext.isEmpty())
			{
				extension = ext;
			}
		}
		if(metaData.containsKey("fileExtensionInName") 
				&& metaData.get("fileExtensionInName") != null)
		{
			String ext = (String) metaData.get("fileExtensionInName");
			if(!ext.isEmpty())
			{
				extension = ext;
			}
		}
		eventFilesRow.set("FILE_EXTENSION", extension);

		return extension;
	}

	/**
	 * A "contextMatch" key selects context classification; otherwise the "contentMatch" block is
	 * read, and a payload with neither fails on the null match object.
	 */
	private int processClassificationJSON(JSONObject classification,
			Long currentTime, DataObject newEventDO, int rowCount, Long actionTaken, Object overrideType, Object fileID, String sourceFileExtension) throws DataAccessException {
		Long classificationType = DlpFalsePositiveConstants.CONTENT_CLASS;
		String match = "contentMatch";
		if (classification.containsKey("contextMatch")) {
			classificationType = DlpFalsePositiveConstants.CONTEXT_CLASS;
			match = "contextMatch";
		}
		JSONObject matchObject = (JSONObject) classification.get(match);
		rowCount = this.processMatchedRules((JSONArray) matchObject.get("matchedRules"),
				currentTime, newEventDO, rowCount, actionTaken, overrideType, fileID, classificationType, sourceFileExtension);
		return rowCount;
	}

	/**
	 * Builds rule rows only for matched entries whose labelId equals the sensitive label id,
	 * walking the reason keys listed for the classification type in the constant's order. Returns
	 * rowCount plus the rows added for each qualifying entry.
	 */
	private int processMatchedRules(JSONArray matchedRulesArray,
			Long currentTime, DataObject newEventDO, int rowCount, Long actionTaken, Object overrideType, Object fileID, Long classificationType, String sourceFileExtension) 
					throws DataAccessException {
		for (Object matchedRule : matchedRulesArray) {
			JSONObject matchedRulesJSONObj = (JSONObject) matchedRule;
			// Going through toString yields an Integer whatever numeric type the parser produced,
			// which Integer.equals needs in order to match.
			Integer labelID = Integer.valueOf(matchedRulesJSONObj.get("labelId").toString());
			if (labelID.equals(DataClassificationConstants.SENSITIVE_LABEL_ID)) { 
				// Counted from zero for each qualifying entry so that addEventRulesAndResFPDCRow
				// marks the first EventRules row of the entry with PRIORITY.
				int tempRowCount = 0;
				// Classification false-positive rows are added only for the two classification
				// false-positive codes; boundary codes were handled per file.
				boolean isResFPDCRowNeed = actionTaken.equals(DlpEventReportConstants.FP_DC_BLOCK) || actionTaken.equals(DlpEventReportConstants.FP_DC_ALLOW) ;
				String[] matchReasons = (classificationType.equals(DlpFalsePositiveConstants.CONTENT_CLASS) ? DlpEventReportConstants.CONTENT_MATCH_REASONS : DlpEventReportConstants.CONTEXT_MATCH_REASONS);
				for (String matchReason : matchReasons) {
					if (matchedRulesJSONObj.containsKey(matchReason)) {
						if (classificationType.equals(DlpFalsePositiveConstants.CONTENT_CLASS)) {
							JSONArray ruleDetailsArray = (JSONArray) matchedRulesJSONObj.get(matchReason);
							for (Object ruleDetail : ruleDetailsArray) {
								JSONObject ruleDetailJSONObj = (JSONObject) ruleDetail;
								tempRowCount = this.addEventRulesAndResFPDCRow(fileID, 
										classificationType, ruleDetailJSONObj.get("ruleId"),
										ruleDetailJSONObj.containsKey("matchCount") ? ruleDetailJSONObj.get("matchCount") : ruleDetailJSONObj.get("matchPercentage"),
										null, null, currentTime, newEventDO, tempRowCount, overrideType, isResFPDCRowNeed);
							}
						} else {
							// Context reasons map to fixed source types: an extension match gives
							// one row per rule id, and e-mail download, work application and web
							// download each give one row whose value is the domain list, product
							// name or hostname.
							if (matchReason.equals("extensionMatch")) {
								JSONObject extensionMatch = (JSONObject) matchedRulesJSONObj.get(matchReason);
								JSONArray ruleIDs = (JSONArray) extensionMatch.get("ruleIds");
								for (Object ruleID : ruleIDs) {
									tempRowCount = this.addEventRulesAndResFPDCRow(fileID, 
											classificationType, ruleID, null,
											DlpEventReportConstants.EXTENSION_MATCH, null, currentTime, newEventDO, tempRowCount, overrideType, isResFPDCRowNeed);
								}
							} else if (matchReason.equals("emailDownload")) {
								JSONObject emailDownload = (JSONObject) matchedRulesJSONObj.get("emailDownload");
								tempRowCount = this.addEventRulesAndResFPDCRow(fileID, 
										classificationType, null, null,
										DlpEventReportConstants.OUTLOOK_APPLICATION_SOURCE, convertArrayTOCSV((JSONArray) emailDownload.get("domains")), currentTime, newEventDO, tempRowCount, overrideType, isResFPDCRowNeed);
							} else if (matchReason.equals("workApplication")) {
								JSONObject workApplication = (JSONObject) matchedRulesJSONObj.get("workApplication");
								tempRowCount = this.addEventRulesAndResFPDCRow(fileID, classificationType, null, null, DlpEventReportConstants.WORK_APPLICATION_SOURCE, workApplication.get("productName"), currentTime, newEventDO, tempRowCount, overrideType, isResFPDCRowNeed);
							} else if (matchReason.equals("webDownload")) {
								JSONObject webDownload = (JSONObject) matchedRulesJSONObj.get("webDownload");
								tempRowCount = this.addEventRulesAndResFPDCRow(fileID, classificationType, null, null, DlpEventReportConstants.WORK_DOMAIN_SOURCE, webDownload.get("hostname"), currentTime, newEventDO, tempRowCount, overrideType, isResFPDCRowNeed);
							} else if (matchReason.equals("attributeMatch")) {
								Object attributeMatch = matchedRulesJSONObj.get(matchReason);
								// The password-file source is recorded only when attributeMatch
								// equals 1; any other value or a null adds no row.
								if(attributeMatch != null && 1L == ((Long) attributeMatch).longValue()) {
									tempRowCount = this.addEventRulesAndResFPDCRow(fileID, classificationType, null, null, DlpEventReportConstants.PASSWORD_FILE_SOURCE, sourceFileExtension, currentTime, newEventDO, tempRowCount, overrideType, isResFPDCRowNeed);
								}
							}
						}
					}
				}
				// The entry's rows are added to the running total only after all its reasons are
				// processed.
				rowCount += tempRowCount;
			}	
		}
		return rowCount;
	}

	/**
	 * Adds one EventRules row and, when needed, its linked ResFPDataClassification row, and
	 * returns tempRowCount increased by the rows added. For two content rules under a
	 * classification false-positive block, the first call goes 0 to 2 with PRIORITY 1 set, and the
	 * second goes 2 to 4 without it.
	 */
	private int addEventRulesAndResFPDCRow(Object fileID,
			Object classificationType, Object dataRuleID,
			Object noOfOccurrence, Object sourceType, Object sourceValue, Long currentTime, DataObject newEventDO, int tempRowCount, Object overrideType, boolean isResFPDCRowNeed) throws DataAccessException {
		Row eventRulesRow = new Row("EventRules");
		eventRulesRow.set("FILE_ID", fileID);
		eventRulesRow.set("CLASSIFICATION_TYPE", classificationType);
		eventRulesRow.set("DATARULE_ID", dataRuleID);
		eventRulesRow.set("NO_OF_OCCURRENCES", noOfOccurrence);
		eventRulesRow.set("SOURCE_TYPE", sourceType);
		eventRulesRow.set("SOURCE_VALUE", sourceValue);
		// Only the row built while the entry's count is still zero gets PRIORITY 1; later rows of
		// the same entry leave the column unset.
		if(tempRowCount == 0) {
			eventRulesRow.set("PRIORITY", 1);
		}
		newEventDO.addRow(eventRulesRow);
		tempRowCount++;
		Row resFPDCRow;
		if (isResFPDCRowNeed) {
			resFPDCRow = new Row("ResFPDataClassification");
			// Reads EVENT_RULE_ID from the rule row just built, so the false-positive row must be
			// created after it.
			resFPDCRow.set("EVENT_RULE_ID", eventRulesRow.get("EVENT_RULE_ID"));
			resFPDCRow.set("OVERRIDE_TYPE", overrideType);
			resFPDCRow.set("LAST_UPDATED_TIME", currentTime);
			newEventDO.addRow(resFPDCRow);
			tempRowCount++;
		}
		return tempRowCount;
	}

	// Writes the collected rows once the row count reaches the batch limit and starts a fresh data object
	private DataObject persistDO(DataObject newEventDO,int rowCount) throws DataAccessException
	{
		if (rowCount >= 4000) {
			SyMUtil.getPersistence().update(newEventDO);
			// The count is left to the caller, which resets it when it sees the empty returned
			// object.
			newEventDO = new WritableDataObject();
		}
		return newEventDO;

	}

	/**
	 * Adds the event's audit id once to the justification list or to the false-positive list
	 * according to actionTaken; any other code adds nothing.
	 */
	private void addFileAuditIDForNotification(Object resFileAuditID, Properties requiredProperties, List<Object> falsePositiveEventsFileAuditIDs, List<Object> businessOverrideEventsFileAuditIDs ) {
		try {
			Long actionTaken = (Long) requiredProperties.get("actionTaken");
			if(actionTaken.equals(DlpEventReportConstants.JUSTIFICATION)) {
				businessOverrideEventsFileAuditIDs.add(resFileAuditID);
			}else if(actionTaken.equals(DlpEventReportConstants.FP_CB_ALLOW) || actionTaken.equals(DlpEventReportConstants.FP_CB_BLOCK) || actionTaken.equals(DlpEventReportConstants.FP_DC_ALLOW) || actionTaken.equals(DlpEventReportConstants.FP_DC_BLOCK)) {
				falsePositiveEventsFileAuditIDs.add(resFileAuditID);
			}
		} catch (Exception e) {
			// A failure here is only logged, so the event's rows are still built without its id
			// being queued for a mail.
			DLP_QUEUE_LOGGER.log(Level.SEVERE, "Exception occurred while adding file audit id for notification", e);
		}
	}
}
