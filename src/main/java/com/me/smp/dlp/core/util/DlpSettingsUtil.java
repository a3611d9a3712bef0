/*
 * Persists and queries DLP settings: justification rows (added or revived, soft-deleted, toggled,
 * listed), the sensitive-event notification email setting with the mail it triggers, and a one-row
 * existence check per list view. Justification rows change state only through the IS_ACTIVE and
 * IS_DELETED flags, so no method here removes a row, and addUpdateJustification on the same text
 * clears IS_DELETED again. triggerEventNotificationMail relies on getAuditSettingDO for its
 * recipient list and picks a mail template from its flag. Each method builds its own query or row
 * per call, and the class keeps no state beyond its logger fields.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertsHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.constants.AuditSettingConstants;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DlpSettingsUtil {

	private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
	private static final String SOURCE_CLASS = DlpSettingsUtil.class.getName();

	/**
	 * The Method used to add justification for document override
	 * 
	 * @param jusificationMap
	 *            jusificationMap the Jusification detail Map
	 * @return
	 * @throws Exception
	 */
	public Long addUpdateJustification(HashMap<String, Object> jusificationMap) throws Exception {
		// The lookup is by justification text only, so when a row with that text exists it is
		// revived in place whatever its customer, active or deleted state, and only the row getRow
		// returns is touched.
		DataObject dataObject = DBUtil.getDataObjectFromDB("DLPJustification", "JUSTICATION_VALUE", jusificationMap.get("justificationVal"));
		Row row = null;
		if (dataObject != null && !dataObject.isEmpty()) {
			row = dataObject.getRow("DLPJustification");
			row.set("MODIFIED_USERID", jusificationMap.get("modifiedBy"));
			row.set("MODIFIED_TIME", jusificationMap.get("modifiedTime"));
			// Reuse forces the row active and undeleted regardless of the isActive entry in the
			// map, and keeps its original creator and CUSTOMER_ID.
			row.set("IS_ACTIVE", 1);
			row.set("IS_DELETED", 0);
			dataObject.updateRow(row);
		} else {
			// A new row takes isActive, customerID and the creator fields from the map; IS_DELETED
			// is not set on this path.
			dataObject = SyMUtil.getPersistence().constructDataObject();
			row = new Row("DLPJustification");
			row.set("JUSTICATION_VALUE", jusificationMap.get("justificationVal"));
			row.set("IS_ACTIVE", jusificationMap.get("isActive"));
			row.set("CUSTOMER_ID", jusificationMap.get("customerID"));
			row.set("CREATED_USERID", jusificationMap.get("createdBy"));
			row.set("CREATED_TIME", jusificationMap.get("createdTime"));
			row.set("MODIFIED_USERID", jusificationMap.get("modifiedBy"));
			row.set("MODIFIED_TIME", jusificationMap.get("modifiedTime"));
			dataObject.addRow(row);
		}
		// The returned DataObject replaces the local one, so the ID below is read from what the
		// persistence layer handed back rather than from the object built above.
		dataObject = SyMUtil.getPersistence().update(dataObject);

		return (Long) dataObject.getRow("DLPJustification").get("JUSTICATION_ID");
	}

	/**
	 * The Method used to delete justification for document override
	 * 
	 * @param jusificationMap
	 *            jusificationMap the Jusification detail Map
	 * @throws DataAccessException
	 */
	public void deleteJustificatin(HashMap<String, Object> jusificationMap) throws DataAccessException {
		// Soft delete: a single UPDATE flags the row chosen by JUSTICATION_ID and stamps the
		// modifier fields while leaving IS_ACTIVE as it was; getActiveJustification still drops
		// the row because it also checks IS_DELETED.
		final UpdateQuery updateQuery = new UpdateQueryImpl("DLPJustification");
		updateQuery.setUpdateColumn("MODIFIED_USERID", jusificationMap.get("modifiedBy"));
		updateQuery.setUpdateColumn("MODIFIED_TIME", jusificationMap.get("modifiedTime"));
		updateQuery.setUpdateColumn("IS_DELETED", 1);
		updateQuery.setCriteria(new Criteria(Column.getColumn("DLPJustification", "JUSTICATION_ID"), jusificationMap.get("justificationID"), 0));
		SyMUtil.getPersistence().update(updateQuery);
	}

	/**
	 * The Method used to update the active status of a justification for document override
	 * 
	 * @param jusificationMap jusificationMap the Jusification detail Map
	 * @throws DataAccessException
	 */
	public void updateJustificationActiveStatus(HashMap<String, Object> jusificationMap) throws DataAccessException {
		// Unlike addUpdateJustification, this writes isActive straight from the map and leaves
		// IS_DELETED alone, so activating a soft-deleted row does not bring it back into
		// getActiveJustification.
		final UpdateQuery updateQuery = new UpdateQueryImpl("DLPJustification");
		updateQuery.setUpdateColumn("MODIFIED_USERID", jusificationMap.get("modifiedBy"));
		updateQuery.setUpdateColumn("MODIFIED_TIME", jusificationMap.get("modifiedTime"));
		updateQuery.setUpdateColumn("IS_ACTIVE", jusificationMap.get("isActive"));
		updateQuery.setCriteria(new Criteria(Column.getColumn("DLPJustification", "JUSTICATION_ID"), jusificationMap.get("justificationID"), 0));
		SyMUtil.getPersistence().update(updateQuery);
	}

	/**
	 * The Method used to get justification data based on status
	 * 
	 * @return
	 * @throws DataAccessException
	 */
	public DataObject getActiveJustification() throws DataAccessException {
		// Returns every DLPJustification column for rows meeting both the IS_ACTIVE criterion
		// against 1 and the IS_DELETED criterion against 0, across all customers since no
		// CUSTOMER_ID criterion is added.
		final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DLPJustification"));
		selectQuery.addSelectColumn(Column.getColumn("DLPJustification", "*"));
		Criteria criteria = new Criteria(Column.getColumn("DLPJustification", "IS_ACTIVE"), 1, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("DLPJustification", "IS_DELETED"), 0, 0));
		selectQuery.setCriteria(criteria);
		return SyMUtil.getPersistence().get(selectQuery);
	}
	
	/**
	 * Fetches the AuditSetting row for the sensitive-event notification module and the given
	 * customer, joined to AuditSettingEmail on AUDIT_SETTING_ID with every column of both tables
	 * selected. Any exception is logged at SEVERE and swallowed, so the caller gets null rather
	 * than an exception.
	 */
	public DataObject getAuditSettingDO(Long customerID) {
		String sourceMethod = "getAuditSettingDO";
		DataObject notificationSettingsDO = null;
		try {
			Criteria moduleCriteria = new Criteria(Column.getColumn("AuditSetting", "MODULE_ID"), AuditSettingConstants.SENSITIVE_EVENT_NOTIFICATION_MODULE_ID, 0);
			Criteria c = moduleCriteria.and(new Criteria(new Column("AuditSetting", "CUSTOMER_ID"), customerID, 0));
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AuditSetting"));
			selectQuery.addJoin(new Join("AuditSetting", "AuditSettingEmail", new String[] { "AUDIT_SETTING_ID" }, new String[] { "AUDIT_SETTING_ID" }, 1));
			selectQuery.setCriteria(c);
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));

			notificationSettingsDO = SyMUtil.getPersistence().get(selectQuery);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, " {0} {1} Exception occurred while fetching Notification Setting :: {2}", new Object[] {SOURCE_CLASS, sourceMethod, e});
		}
		return notificationSettingsDO;
	}

	/**
	 * Builds the JSON payload for DCEMailAlertsHandler, with recipients from EMAIL_IDS under Email
	 * plus customerId and the audit ID list, then sends it under the dlp module with one of two
	 * templates.
	 */
	public void triggerEventNotificationMail(Long customerId, List<Object> fileAuditIds, Boolean isBusinessOverride) throws Exception {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("collectionID", "");

		// Throws a NullPointerException when getAuditSettingDO returns null; no mail is sent when
		// the customer has no AuditSettingEmail row.
		Row emailRow = getAuditSettingDO(customerId).getRow("AuditSettingEmail");
		if (emailRow == null) {
			LOGGER.log(Level.INFO, " {0} triggerEventNotificationMail No email configured for customer :: {1}", new Object[] {SOURCE_CLASS, customerId});
			return;
		}
		// EMAIL_IDS is passed on as one unsplit string.
		String mailIds = (String) emailRow.get("EMAIL_IDS");
		jsonObj.put("Email", mailIds);
		jsonObj.put("customerId", customerId);
		jsonObj.put("fileAuditIds", fileAuditIds);
		
		//Send Mail
		if(isBusinessOverride) {
			DCEMailAlertsHandler.getInstance().sendEMailAlerts("business-override-report", "dlp", jsonObj);
		}
		else {
			DCEMailAlertsHandler.getInstance().sendEMailAlerts("false-positive-notification", "dlp", jsonObj);
		}

	}

	/**
	 * Reports whether a list view has at least one row without loading the rows: each known view
	 * name maps to a query reduced to one ID column, sorted on that column and capped by Range(0,
	 * 1) to a single row.
	 */
	public boolean checkTableViewData(String viewName, Long loginID) throws DataAccessException, DCAPIException {
		Boolean response = false;

		SelectQuery selectQuery = null;
		SortColumn sortColumn = null;

		// A null viewName throws NullPointerException from the string switch, and any name not
		// listed raises DCAPIException with INVALID_DATA.
		switch (viewName) {
		case "DLPDeployedPoliciesForCG":
		case "DLPDeployedPolicies":
			selectQuery = new DlpCommonUtil().getDlpPolicyToCGFilterQuery();

			selectQuery.addSelectColumn(Column.getColumn("DLPPolicyDetails", "DLP_POLICY_ID"));
			sortColumn = new SortColumn("DLPPolicyDetails", "DLP_POLICY_ID", true);

			// Only the two policy views are narrowed through RBCAQueryProvider with loginID; the
			// other views ignore loginID and check the table as a whole.
			selectQuery = RBCAQueryProvider.getRBCGQueryUsingCG(selectQuery, loginID);
			break;
		case "EmailDLP":
			selectQuery = new SelectQueryImpl(Table.getTable("EmailDLP"));
			selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "EMAIL_DETAIL_ID"));
			sortColumn = new SortColumn("EmailDLP", "EMAIL_DETAIL_ID", true);
			break;
		case "OverrideAuditTemplate":
			selectQuery = new SelectQueryImpl(Table.getTable("ResBusinessOverride"));
			// A row counts for this view only when it reaches ResFileAudit through EventFiles, the
			// same join chain getOverrideSQ uses.
			selectQuery.addJoin(new Join("ResBusinessOverride", "EventFiles", new String[] { "FILE_ID" }, new String[] { "FILE_ID" }, 2));
			selectQuery.addJoin(new Join("EventFiles", "ResFileAudit", new String[] { "FILE_AUDIT_ID" }, new String[] { "FILE_AUDIT_ID" }, 2));
			selectQuery.addSelectColumn(Column.getColumn("ResBusinessOverride", "FILE_ID"));
			sortColumn = new SortColumn("ResBusinessOverride", "FILE_ID", true);
			break;
		case "SensitiveFileAudit":
			selectQuery = new SelectQueryImpl(Table.getTable("ResFileAudit"));
			// Restricts audit rows by EVENT_TYPE to the two constants ALLOWED and OVERRIDE_SELF
			// listed in the array.
			selectQuery.setCriteria(new Criteria(new Column("ResFileAudit", "EVENT_TYPE"), new Long[] { DlpFalsePositiveConstants.ALLOWED, DlpFalsePositiveConstants.OVERRIDE_SELF }, 8));
			selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "FILE_AUDIT_ID"));
			sortColumn = new SortColumn("ResFileAudit", "FILE_AUDIT_ID", true);
			break;
		default:
			throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Wrong viewName", new String[0]);
		}
		if (sortColumn != null) {
			selectQuery.addSortColumn(sortColumn);
		}
		selectQuery.setRange(new Range(0, 1));
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		// A null or empty result yields false and one row is enough for true; for example, a
		// single EmailDLP record makes the EmailDLP view report true.
		if (dataObject != null && !dataObject.isEmpty()) {
			response = true;
		}
		return response;
	}
}
