/*
 * Builds data for the data loss prevention dashboard. getHTMLFeeds takes the audit DataObject from
 * DlpDashboardDataUtil for an action ID. For each audited file event it finds the matching file,
 * override, corporate boundary and rule rows in that same object, then builds a localized message,
 * a severity, a link and an elapsed-time label. getAction, getEvent and getPastDuration fill the
 * message placeholders and the time label. getSensitiveEventsCount runs a grouped count query on
 * its own connection, folds all printer boundary types into a single entry and adds that entry
 * last.
 */
package com.me.smp.dlp.core.dashboard;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.dlp.api.v1.model.SensitiveEventBean;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpCorpBoundaryConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;
import com.me.smp.dlp.core.util.DlpDashboardDataUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpDashBoardService {

	private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
	private static final String SOURCE_CLASS = DlpDashBoardService.class.getName();

	/**
	 * actionID is passed straight to getHTMLFeedDO; the feed producer passes null when no action
	 * filter is chosen. Returns an empty list when the DataObject has no rows.
	 */
	public List<HashMap> getHTMLFeeds(Long actionID) throws Exception{
		
		List<HashMap> feeds = new ArrayList<HashMap>();
		
		DataObject dataObject = new DlpDashboardDataUtil().getHTMLFeedDO(actionID);
		
		if(!dataObject.isEmpty()) {
			
			Iterator resFileItr = dataObject.getRows("ResFileAudit");
			while(resFileItr.hasNext()) {
				
				//Fetch the initial data from the complete event
				Row resRwo 	= ((Row) resFileItr.next());
				Long fileAuditID	= (Long) resRwo.get("FILE_AUDIT_ID");
				Long resourceID 	= (Long) resRwo.get("RESOURCE_ID");
				Long eventTime		= (Long) resRwo.get("EVENT_TIME");
				Long boundaryTypeID	= (Long) resRwo.get("BOUNDARY_TYPE");
				
				// The FILE_ID read from this EventFiles row keys the override, corporate boundary
				// and rule lookups below.
				Row eventFileRow = dataObject.getRow("EventFiles", new Criteria(Column.getColumn("EventFiles", "FILE_AUDIT_ID"), fileAuditID, QueryConstants.EQUAL));
				Long fileID =  (Long) eventFileRow.get("FILE_ID");
				String fileName = (String) eventFileRow.get("FILE_NAME");
				
				// Email parts are stored under placeholder file names, so they are swapped for
				// localized labels before the name is shown.
				if(fileName.equals("<email_body>")) {
					fileName = I18N.getMsg("smp.dlp.transformer.email.body",new Object[0]);
				}
				else if(fileName.equals("<email_subject>")) {
					fileName = I18N.getMsg("smp.dlp.transformer.email.subject",new Object[0]);
				}
				
				String boundaryValue = (String) resRwo.get("BOUNDARY_VALUE");
				Long eventType	= (Long) resRwo.get("EVENT_TYPE");
				
				// Defaults used when the event has no business override, no corporate boundary row
				// and is neither REPORT_FP nor OVERRIDE_SELF.
				String severity = "moderate";
				String message = I18N.getMsg("smp.dlp.dashboard.commoninfo",new Object[0]);
				
				Row businessRow = dataObject.getRow("ResBusinessOverride", new Criteria(Column.getColumn("ResBusinessOverride", "FILE_ID"), fileID, QueryConstants.EQUAL));
				Row corpRow = dataObject.getRow("ResFPCorporateBoundary", new Criteria(Column.getColumn("ResFPCorporateBoundary", "FILE_ID"), fileID, QueryConstants.EQUAL));
				Iterator ruleItr = dataObject.getRows("EventRules", new Criteria(Column.getColumn("EventRules", "FILE_ID"), fileID, QueryConstants.EQUAL));
					
				// Severity rule: with no business override, a corporate boundary row or a
				// REPORT_FP or OVERRIDE_SELF event gives "important", raised to "critical" for
				// OVERRIDE_SELF. Any business override gives "critical".
				if(businessRow == null && (corpRow!=null || (eventType.equals(DlpFalsePositiveConstants.REPORT_FP) || eventType.equals(DlpFalsePositiveConstants.OVERRIDE_SELF)))) {
					//Update the message according to the conditions
					severity = "important";
					if(corpRow!=null) {
						message = I18N.getMsg("smp.dlp.dashboard.fpinfo.format.one",new Object[0]).replace("$fp$", boundaryValue);
					}
					else {
						// Joins rule names or source values with commas. Only the first row's
						// replace finds $Rule$, so the first row decides between the rule and
						// source wording. For example, a rule row R1 and then a source row x give
						// "R1,x" with the rule wording. A rule row with no DataRules row adds no
						// name but still adds its comma.
						StringBuilder name = new StringBuilder();
						message = I18N.getMsg("smp.dlp.dashboard.fpinfo.format.two",new Object[0]);
						while (ruleItr.hasNext()) {
							Row dataRow = ((Row) ruleItr.next());
							
							Long ruleID = (Long) dataRow.get("DATARULE_ID");
							if(ruleID!=null) {
								message = message.replace("$Rule$", I18N.getMsg("smp.dlp.dashboard.fpinfo.rule",new Object[0]));
								Criteria criteria = new Criteria(Column.getColumn("DataRules", "DATARULE_ID"), ruleID, QueryConstants.EQUAL);
								Row ruleRow = dataObject.getRow("DataRules", criteria);
								if(ruleRow!=null) {
									name.append(ruleRow.get("DATARULE_NAME"));
								}
							}
							else {
								message = message.replace("$Rule$", I18N.getMsg("smp.dlp.dashboard.fpinfo.source",new Object[0]));
								name.append(dataRow.get("SOURCE_VALUE"));
							}
								
							//Append the ,
							if(ruleItr.hasNext()) {
								name.append(",");
							}
						}
						message = message.replace("$fp$", name);
					}
					if(eventType.equals(DlpFalsePositiveConstants.OVERRIDE_SELF)) {
						severity = "critical";
					}
				}
				else if(businessRow!=null) {
					Long justificationID = (Long) businessRow.get("JUSTICATION_ID");
					Row justRow = dataObject.getRow("DLPJustification", new Criteria(Column.getColumn("DLPJustification", "JUSTICATION_ID"), justificationID, QueryConstants.EQUAL));
					String businessReason = (String) justRow.get("JUSTICATION_VALUE");
					// The "Others" justification has no fixed text, so the user's free-text
					// override comment is shown as the reason.
					if(businessReason.equals("Others")) {
						businessReason = (String) businessRow.get("OVERRIDE_COMMENT");
					}
					message += (" "+I18N.getMsg("smp.dlp.dashboard.overrideinfo",new Object[0]).replace("$reason$", businessReason));
					severity = "critical";
				}
					
				// Applied to whichever template was chosen above; a placeholder that is not in
				// that template is left unchanged, because replace does nothing when there is no
				// match.
				message = message.replace("$action$", getAction(boundaryTypeID))
						.replace("$status$",getEvent(eventType))
						.replace("$name$", ResourceDataProvider.getResourceName(resourceID))
						.replace("$file$", fileName);
				
				//Make the context for the feed
				HashMap<String,String> feed = new HashMap();
				feed.put("description", message);
				feed.put("link", "webclient#/uems/dataleak-prevention/dlp-systems/detailedresource/"+resourceID+"/sensitiveevents");
				feed.put("severity", severity);
				// Elapsed time is the current time minus the event time, while updatedTime keeps
				// the raw epoch milliseconds as a string.
				feed.put("showtime", getPastDuration((SyMUtil.getCurrentTimeInMillis() - eventTime)));
				feed.put("updatedTime", eventTime+"");
				
				//Add all the feed to the feed list
				feeds.add(feed);
			}
		}
		return feeds;
	}
	
	/**
	 * Maps a boundary type ID to a localized action label. boundaryType must not be null, since
	 * equals is called on it. Any unmatched type returns the unlocalized text "Undefined
	 * Behaviour".
	 */
	public String getAction(Long boundaryType) throws Exception {
		if(boundaryType.equals(DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID)) {
			return I18N.getMsg("smp.dlp.file.upload", new Object[0]);
		}
		else if(boundaryType.equals(DlpFalsePositiveConstants.CB_DEVICE_ID)) {
			return I18N.getMsg("smp.dlp.file.transfer", new Object[0]);
		}
		else if(boundaryType.equals(DlpFalsePositiveConstants.CB_NET_PRINTER_ID)) {
			return I18N.getMsg("smp.dlp.override.networkprinters", new Object[0]);
		}
		else if(boundaryType.equals(DlpFalsePositiveConstants.CB_USB_PRINTER_ID)) {
			return I18N.getMsg("smp.dlp.override.usbprinters", new Object[0]);
		}
		else if(boundaryType.equals(DlpFalsePositiveConstants.CB_EMAIL_ID)) {
			return I18N.getMsg("smp.dlp.email.upload", new Object[0]);
		}
		else if(boundaryType.equals(DlpFalsePositiveConstants.CB_ENTERPRISE_APP_ID)) {
			return I18N.getMsg("smp.dlp.file.access", new Object[0]);
		}
		
		return "Undefined Behaviour";
	}
	
	/**
	 * Any event other than ALLOWED, BLOCKED or OVERRIDE_SELF, including REPORT_FP, falls through
	 * to the "reported" label. event must not be null.
	 */
	public String getEvent(Long event) throws Exception {
		if(event.equals(DlpFalsePositiveConstants.ALLOWED)) {
			return I18N.getMsg("smp.dlp.allowed", new Object[0]);
		}
		else if(event.equals(DlpFalsePositiveConstants.BLOCKED)) {
			return I18N.getMsg("smp.dlp.blocked", new Object[0]);
		}
		else if(event.equals(DlpFalsePositiveConstants.OVERRIDE_SELF)) {
			return I18N.getMsg("smp.dlp.self.override", new Object[0]);
		}
		return I18N.getMsg("smp.dlp.report.fp.reported", new Object[0]);
	}
	
	/**
	 * Returns only the largest non-zero unit, truncated. Once days is zero, 5,400,000 ms gives
	 * hours = 1 and the 30 leftover minutes are dropped, while 45,500 ms gives minutes = 0 and
	 * seconds = 45.
	 */
	public String getPastDuration(Long milliseconds) throws Exception {

		//Check for days
		int days = (int) (milliseconds / DlpConstants.ONE_DAY_MILLI_SECONDS);
		if(days!=0) {
			return days+" "+I18N.getMsg("smp.dlp.dashboard.days", new Object[0]);
		}

		//Check for hours
		int hours = (int) (milliseconds / (1000*60*60)); 
		if(hours!=0) {
			return hours+" "+I18N.getMsg("smp.dlp.dashboard.hours", new Object[0]);
		}

		//Check for minutes
		int minutes = (int) ((milliseconds / (1000*60)) % 60);
		if(minutes!=0) {
			return minutes+" "+I18N.getMsg("smp.dlp.dashboard.minutes", new Object[0]);
		}

		//Else seconds
		int seconds = (int) (milliseconds / 1000) % 60 ;
		return seconds+" "+I18N.getMsg("smp.dlp.dashboard.seconds", new Object[0]);
	}



	/**
	 * Retrieving the Sensitive events Count.
	 * @return List of SensitiveEventBean
	 */
	public List<SensitiveEventBean> getSensitiveEventsCount() {
		// Never throws: a failure is logged and the entries built so far are returned. The data
		// set and connection are closed in finally, data set first.
		String sourceMethod = "getSensitiveEventsCount";
		DataSet dataSet = null;
		Connection connection = null;
		
		SensitiveEventBean printerEvent = null;
		List<SensitiveEventBean> sensitiveEvents = new ArrayList<>();
		
		try {
			DlpDashboardDataUtil dlpDashboardDataUtil = new DlpDashboardDataUtil();
			SelectQuery selectQuery = dlpDashboardDataUtil.getSensitiveEventsCountSQ();
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);

			while (dataSet.next()) {
				Long boundaryType = (Long) dataSet.getValue("BOUNDARY_TYPE");
				// Counts are read as Integer, while boundary types are read as Long.
				Integer eventCount = (Integer) dataSet.getValue("EVENT_COUNT");
				
				// All printer boundary types add to one bean. Its action filter comes from the
				// first printer type returned, and it is added after all other entries.
				if(Arrays.asList(DlpFalsePositiveConstants.CB_PRINTER_IDS).contains(boundaryType)) {
					
					if(printerEvent == null) {
						printerEvent = new SensitiveEventBean();
						printerEvent.setDisplayName(I18N.getMsg("smp.dlp.file.print", new Object[0]));
						printerEvent.setActionFilter(DlpCorpBoundaryConstants.BOUNDARY_TYPE_TO_ACTION.get(boundaryType));
						printerEvent.setCount(eventCount);
					}
					else {
						printerEvent.setCount(printerEvent.getCount() + eventCount);
					}
				}
				else {
					SensitiveEventBean sensitiveEvent = new SensitiveEventBean();
					sensitiveEvent.setDisplayName(getAction(boundaryType));
					sensitiveEvent.setCount(eventCount);
					sensitiveEvent.setActionFilter(DlpCorpBoundaryConstants.BOUNDARY_TYPE_TO_ACTION.get(boundaryType));
					
					sensitiveEvents.add(sensitiveEvent);
				}
			}
			
			//Adding the summed up printer event
			if(printerEvent != null) {
				sensitiveEvents.add(printerEvent);
			}
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Unable to fetch the sensitive events : {2}", new Object[] { SOURCE_CLASS, sourceMethod, ex });
		}
		finally {
			try {
				if (dataSet != null) {
					dataSet.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
			catch(Exception ex) {
				LOGGER.log(Level.SEVERE, "class : {0} method : {1} Unable to close connection for sensitive events : {2}", new Object[] { SOURCE_CLASS, sourceMethod, ex });
			}
		}
		return sensitiveEvents;
	}
}
