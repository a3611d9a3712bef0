/*
 * Reads and writes per-customer audit settings stored as AuditSetting rows keyed by module id and
 * customer id, with an optional AuditSettingEmail row joined on AUDIT_SETTING_ID.
 * getEventAuditSettings builds a retention-days map covering every customer. getEventAuditSetting
 * returns one customer's settings with defaults filled in first. The map-based
 * addUpdateAuditSetting unpacks request keys and delegates to the six-argument overload, which
 * updates the existing row for the customer and module or else inserts a new one. The read methods
 * log failures and return what they had built so far, while the write path rethrows.
 */
package com.me.smp.dlp.core.dataprovider.dlp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMCustomGroupingHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.constants.AuditSettingConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventAuditDataProvider {

    private static final String SOURCE_CLASS = EventAuditDataProvider.class.getSimpleName();
    private static final Logger SM_LOGGER = Logger.getLogger("DataLossPreventionLogger");

    public Properties getEventAuditSettings() {
        String sourceMethod = "getEventAuditSettings";
        Properties eventAuditProperties = new Properties();
        // Starts with every customer id; those that have a settings row are removed further down,
        // and only the rest get the default retention.
        List<Long> customerIdList = new ArrayList<>(Arrays.asList(CustomerInfoUtil.getInstance().getCustomers()));
        try {
            Criteria criteria = new Criteria(Column.getColumn("AuditSetting", "MODULE_ID"), AuditSettingConstants.EVENT_AUDIT_SETTING_MODULE_ID, 0);
            DataObject eventAuditSettingsDO = SyMUtil.getPersistence().get("AuditSetting", criteria);
            if (!eventAuditSettingsDO.isEmpty()) {
                // Example: for customers 1, 2 and 3, with rows for 1 (enabled, 30 days) and 2
                // (disabled), the result is 1→30, 2→1 and 3→DEFAULT_FILE_DAYS_TO_RETAIN.
                Iterator iterator = eventAuditSettingsDO.getRows("AuditSetting");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    if ((Boolean) row.get("IS_REPORT_ENABLED")) {
                        // DAYS_TO_MAINTAIN is parsed from its string form, so the stored numeric
                        // type does not matter; a disabled report is recorded as 1 day instead.
                        eventAuditProperties.put((Long) row.get("CUSTOMER_ID"), Long.parseLong(row.get("DAYS_TO_MAINTAIN").toString()));
                    } else {
                        eventAuditProperties.put((Long) row.get("CUSTOMER_ID"), 1L);
                    }
                }
                customerIdList.removeAll(eventAuditProperties.keySet());
            }
            for (Long customerid : customerIdList) {
                eventAuditProperties.put(customerid, AuditSettingConstants.DEFAULT_FILE_DAYS_TO_RETAIN);
            }
        } catch (Exception e) {
            // The default loop sits inside the try, so a failure while reading rows also leaves
            // customers without a row missing from the returned map.
            SM_LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
                    new Object[]{SOURCE_CLASS, sourceMethod, e});
        }
        return eventAuditProperties;
    }

    public HashMap<String, Object> getEventAuditSetting(Long customerID) {
        String sourceMethod = "getEventAuditSetting";
        // Defaults are put in first, so a missing row or a failed query still returns a complete
        // map. A found row overwrites every key except auditType.
        HashMap<String, Object> eventAuditBean = new HashMap<>();
        eventAuditBean.put("customerID", customerID);
        eventAuditBean.put("isReportEnabled", AuditSettingConstants.DEFAULT_REPORT_STATE);
        eventAuditBean.put("auditType", 1);
        eventAuditBean.put("unitOfTime", "seconds");
        eventAuditBean.put("dataCollectionInterval", String.valueOf(5400));
        eventAuditBean.put("daysToRetain", AuditSettingConstants.DEFAULT_FILE_DAYS_TO_RETAIN);
        try {
            Criteria criteria = new Criteria(Column.getColumn("AuditSetting", "MODULE_ID"), AuditSettingConstants.EVENT_AUDIT_SETTING_MODULE_ID, 0);
            criteria = criteria.and(new Criteria(new Column("AuditSetting", "CUSTOMER_ID"), customerID, 0));
            DataObject eventAuditSettingsDO = SyMUtil.getPersistence().get("AuditSetting", criteria);
            if (!eventAuditSettingsDO.isEmpty()) {
                // Only the first row matching the module and customer is used.
                Row row = eventAuditSettingsDO.getFirstRow("AuditSetting");
                eventAuditBean.put("customerID", row.get("CUSTOMER_ID"));
                eventAuditBean.put("isReportEnabled", row.get("IS_REPORT_ENABLED"));
                eventAuditBean.put("dataCollectionInterval", row.get("DATA_COLLECTION_INTERVAL"));
                eventAuditBean.put("daysToRetain", row.get("DAYS_TO_MAINTAIN"));
                // UNIT_OF_TIME is converted to a String, whereas the other values keep their
                // stored types.
                eventAuditBean.put("unitOfTime", row.get("UNIT_OF_TIME").toString());
            }
        } catch (Exception e) {
            SM_LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
                    new Object[]{SOURCE_CLASS, sourceMethod, e});
        }
        return eventAuditBean;
    }

    public Long addUpdateAuditSetting(HashMap<String, Object> map) throws Exception {
        String sourceMethod = "addUpdateAuditSetting";
        // A null customerID fails on unboxing in the check below; that failure, like a cast
        // failure on the map values, is logged and rethrown.
        Long customerID = (Long) map.get("customerID");
        try {
            // Ids of zero or below skip the write but are still returned unchanged. No mail id is
            // passed, so the mail value given to the overload is null.
            if (customerID > 0) {
                addUpdateAuditSetting(customerID, (Boolean) map.get("isAuditReportEnabled"), (Integer) map.get("daysToRetailAuditData"), null, (Integer) map.get("eventDataTimePeriod"), AuditSettingConstants.EVENT_AUDIT_SETTING_MODULE_ID);
            }
        } catch (Exception ex) {
            SM_LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
                    new Object[]{SOURCE_CLASS, sourceMethod, ex});
            throw ex;
        }
        return customerID;
    }

    public void addUpdateAuditSetting(Long customerId, Boolean reportStatus, Integer daysToRetain, String mailId, Integer dataCollectionInterval, Integer moduleId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AuditSetting"));
        Long allManagedCGID = null;
        // Joining AuditSettingEmail loads any existing email row into the same DataObject, so the
        // update path can modify that row instead of adding a second one.
        selectQuery.addJoin(new Join("AuditSetting", "AuditSettingEmail", new String[]{"AUDIT_SETTING_ID"}, new String[]{"AUDIT_SETTING_ID"}, 1));
        // Looked up before the query; when it is null, no email row is written on either path.
        allManagedCGID = SoMCustomGroupingHandler.getAllManagedGroupResourceId(customerId, 1);
        Criteria criteria = new Criteria(Column.getColumn("AuditSetting", "MODULE_ID"), moduleId, 0);
        criteria = criteria.and(new Criteria(new Column("AuditSetting", "CUSTOMER_ID"), customerId, 0));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject auditSettingsDO = SyMUtil.getPersistence().get(selectQuery);
        // A row for this customer and module means update in place; otherwise a new DataObject is
        // built and added.
        if (!auditSettingsDO.isEmpty()) {
            Row auditSettingRow = auditSettingsDO.getRow("AuditSetting");
            auditSettingRow.set("IS_REPORT_ENABLED", reportStatus);
            auditSettingRow.set("DAYS_TO_MAINTAIN", daysToRetain);
            // A null interval falls back to 5400 stored as a String, and the unit is always set to
            // seconds.
            auditSettingRow.set("DATA_COLLECTION_INTERVAL", (dataCollectionInterval != null) ? dataCollectionInterval : String.valueOf(5400));
            auditSettingRow.set("UNIT_OF_TIME", "seconds");
            auditSettingsDO.updateRow(auditSettingRow);
            // The email row is written only for the sensitive-event notification module, a
            // non-empty mail id and a found managed group.
            if (moduleId.equals(AuditSettingConstants.SENSITIVE_EVENT_NOTIFICATION_MODULE_ID) && !mailId.isEmpty() && (allManagedCGID != null)) {
                Row auditSettingMailRow = auditSettingsDO.getRow("AuditSettingEmail");
                // Reuses the email row loaded through the join when one exists, and otherwise
                // creates a row linked to this setting's AUDIT_SETTING_ID.
                boolean isNewMailRow = (auditSettingMailRow == null);
                if (isNewMailRow) {
                    auditSettingMailRow = new Row("AuditSettingEmail");
                    auditSettingMailRow.set("AUDIT_SETTING_ID", auditSettingRow.get("AUDIT_SETTING_ID"));
                }
                auditSettingMailRow.set("RESOURCE_ID", allManagedCGID);
                auditSettingMailRow.set("EMAIL_IDS", mailId);
                auditSettingMailRow.set("MAIL_TEMPLATE", I18N.getMsg("smp.dlp.notification.mailtemplate.DEFAULT_TEMPLATE", new Object[0]));
                if (isNewMailRow) {
                    auditSettingsDO.addRow(auditSettingMailRow);
                } else {
                    auditSettingsDO.updateRow(auditSettingMailRow);
                }
            }
            // A single update call persists both the changed setting row and any new or changed
            // email row.
            SyMUtil.getPersistence().update(auditSettingsDO);
        } else {
            auditSettingsDO = SyMUtil.getPersistence().constructDataObject();
            Row auditSettingRow = new Row("AuditSetting");
            auditSettingRow.set("CUSTOMER_ID", customerId);
            auditSettingRow.set("MODULE_ID", moduleId);
            auditSettingRow.set("IS_REPORT_ENABLED", reportStatus);
            auditSettingRow.set("DAYS_TO_MAINTAIN", daysToRetain);
            auditSettingRow.set("DATA_COLLECTION_INTERVAL", (dataCollectionInterval != null) ? dataCollectionInterval : String.valueOf(5400));
            auditSettingRow.set("UNIT_OF_TIME", "seconds");
            auditSettingsDO.addRow(auditSettingRow);
            if ((moduleId == AuditSettingConstants.SENSITIVE_EVENT_NOTIFICATION_MODULE_ID)
                    && !mailId.isEmpty() && (allManagedCGID != null)) {
                Row auditSettingMailRow = new Row("AuditSettingEmail");
                // Links the email row to the new setting row through the AUDIT_SETTING_ID value
                // held on it; both rows are then stored by one add call.
                auditSettingMailRow.set("AUDIT_SETTING_ID", auditSettingRow.get("AUDIT_SETTING_ID"));
                auditSettingMailRow.set("RESOURCE_ID", allManagedCGID);
                auditSettingMailRow.set("EMAIL_IDS", mailId);
                auditSettingMailRow.set("MAIL_TEMPLATE", I18N.getMsg("smp.dlp.notification.mailtemplate.DEFAULT_TEMPLATE", new Object[0]));
                auditSettingsDO.addRow(auditSettingMailRow);
            }
            SyMUtil.getPersistence().add(auditSettingsDO);
        }
    }
}
