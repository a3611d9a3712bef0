/*
 * Gathers the data for an email alert about files marked as false positives and writes it out as
 * an XML file. createEmailAlertDO sets the inherited mailSubject and reads file audit ids from the
 * alert JSON. getLatestDBData builds its own query rooted at ResFileAudit and joins in files, the
 * resource, boundary rows, event rules, classification and rule names. The event time is changed
 * to date form before generateXMLDataFile writes the DataObject to the given file.
 */
package com.me.smp.dlp.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertData;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.dlp.core.util.DlpCommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FPNotificationReport extends DCEMailAlertData{
	private Logger logger = Logger.getLogger("DataLossPreventionLogger");
	private static final String SOURCE_CLASS = FPNotificationReport.class.getName();

	@Override
	public DataObject createEmailAlertDO(JSONObject jsonObj, DataObject dataObject) throws Exception{
		mailSubject = "Endpoint DLP Plus False Positives";
		List<Long> fileAuditIds = new ArrayList<Long>();
		// Each element is an object whose "value" field holds one id; for example [{"value":5}]
		// adds 5, autoboxed to a Long.
		JSONArray fileAuditArray = jsonObj.getJSONArray("fileAuditIds");
		if(fileAuditArray != null ){
			for(int i=0;i<fileAuditArray.length();i++){
				JSONObject fileAuditArrayJSONObject = fileAuditArray.getJSONObject(i);
				fileAuditIds.add(fileAuditArrayJSONObject.getLong("value"));
			}
		}
		// The incoming DataObject is discarded and replaced by the query result for these ids.
		dataObject = getLatestDBData(fileAuditIds);
		// Changes the long EVENT_TIME values to date form before they are written to XML.
		dataObject = new DlpCommonUtil().changeLongToDate(dataObject,"ResFileAudit","EVENT_TIME");
		return dataObject;
	}

	@Override
	public boolean generateXMLDataFile(String fileName, DataObject dataObject)
			throws Exception {
		// Returns false when there is no data or the transform fails; the failure is only logged.
		boolean generated = false;
		try {
			if( dataObject != null){
				Do2XmlConverter.transform(dataObject, fileName, true);
				generated = true;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in class: " +SOURCE_CLASS+ ", method: generateXMLDataFile ", e);
		}

		return generated;
	}

	private DataObject getLatestDBData(List<Long> fileAuditIds)
			throws DataAccessException {
		// The query is built from scratch here, with ResFileAudit as the root table.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResFileAudit"));
		// The ResFileAudit–EventFiles join uses an explicit criteria instead of column pairs, so
		// extra conditions can be added to it.
		Criteria joinCriteria = new Criteria(new Column("ResFileAudit", "FILE_AUDIT_ID"),
				new Column("EventFiles", "FILE_AUDIT_ID"), QueryConstants.EQUAL);

		// The audit-id filter is added to that join condition rather than set as the query's
		// criteria. It therefore takes effect only through the EventFiles join.
		joinCriteria = joinCriteria.and(new Criteria(new Column("ResFileAudit", "FILE_AUDIT_ID"),
				fileAuditIds.toArray(), QueryConstants.IN));

		Join ResFileAuditJoin = new Join("ResFileAudit",
				"EventFiles", joinCriteria, 2);
		selectQuery.addJoin(ResFileAuditJoin);
		// Joins Resource on RESOURCE_ID so that the resource NAME selected below is available.
		selectQuery.addJoin(new Join("ResFileAudit","Resource",new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
		// The remaining joins use join type 1 instead of 2. Boundary rows and event rules are
		// matched per file on FILE_ID.
		selectQuery.addJoin(new Join("EventFiles","ResFPCorporateBoundary",new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 1));
		selectQuery.addJoin(new Join("EventFiles","EventRules",new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 1));
		// The classification and rule-name joins start from EventRules, so they are added after
		// the EventRules join.
		selectQuery.addJoin(new Join("EventRules","ResFPDataClassification",new String[]{"EVENT_RULE_ID"}, new String[]{"EVENT_RULE_ID"}, 1));
		selectQuery.addJoin(new Join("EventRules","DataRules",new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, 1));

		selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
		selectQuery.addSelectColumn(new Column("Resource", "NAME"));
		selectQuery.addSelectColumn(new Column("ResFileAudit", "*"));
		selectQuery.addSelectColumn(new Column("EventFiles", "FILE_AUDIT_ID"));
		selectQuery.addSelectColumn(new Column("EventFiles", "FILE_ID"));
		selectQuery.addSelectColumn(new Column("EventFiles", "FILE_NAME"));
		selectQuery.addSelectColumn(new Column("ResFPCorporateBoundary", "*"));
		selectQuery.addSelectColumn(new Column("EventRules", "*"));
		// Only EVENT_RULE_ID and OVERRIDE_TYPE are taken from the classification table.
		selectQuery.addSelectColumn(new Column("ResFPDataClassification", "EVENT_RULE_ID"));
		selectQuery.addSelectColumn(new Column("ResFPDataClassification","OVERRIDE_TYPE"));
		// Rule id and name let each matched event rule be labelled in the report.
		selectQuery.addSelectColumn(new Column("DataRules", "DATARULE_ID"));
		selectQuery.addSelectColumn(new Column("DataRules", "DATARULE_NAME"));
		return SyMUtil.getPersistence().get(selectQuery);
	}

}
