/*
 * Gathers the data for an email alert about business overrides and writes it out as an XML file.
 * createEmailAlertDO sets the inherited mailSubject field and reads file audit ids from the alert
 * JSON. It then passes those ids to getLatestDBData, which extends a shared override query and
 * loads the matching rows. Before the rows are returned, their event times are changed to date
 * form. generateXMLDataFile then takes that DataObject and writes it to the given file name.
 */
package com.me.smp.dlp.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertData;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.dlp.core.util.DlpCommonUtil;
import com.me.smp.dlp.core.util.FalsePositiveUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessOverrideReport extends DCEMailAlertData {
    private Logger logger = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS = BusinessOverrideReport.class.getName();

    @Override
    public DataObject createEmailAlertDO(JSONObject jsonObj, DataObject dataObject) throws Exception {
        // mailSubject is not declared here, so this assignment sets the field the alert framework
        // inherits.
        mailSubject = "Endpoint DLP Plus Business Overrides";
        List<Long> fileAuditIds = new ArrayList<>();
        // Each array element is an object whose "value" field holds one id; for example
        // [{"value":17},{"value":42}] yields ids 17 and 42.
        JSONArray fileAuditArray = jsonObj.getJSONArray("fileAuditIds");
        if (fileAuditArray != null) {
            for (int i = 0; i < fileAuditArray.length(); i++) {
                JSONObject fileAuditArrayJSONObject = fileAuditArray.getJSONObject(i);
                fileAuditIds.add(Long.valueOf(fileAuditArrayJSONObject.getLong("value")));
            }
        }
        // The DataObject passed in is not used; it is replaced by a fresh query result for the
        // collected ids.
        dataObject = getLatestDBData(fileAuditIds);
        // EVENT_TIME in ResFileAudit is stored as a long; it is changed to date form here so the
        // XML written later carries dates.
        dataObject = new DlpCommonUtil().changeLongToDate(dataObject,"ResFileAudit","EVENT_TIME");

        return dataObject;
    }

    @Override
    public boolean generateXMLDataFile(String fileName, DataObject dataObject) throws Exception {
        // Stays false when dataObject is null or the transform throws; the exception is logged and
        // not rethrown, so callers see only the false result.
        boolean generated = false;
        try {
            if (dataObject != null) {
                Do2XmlConverter.transform(dataObject, fileName, true);
                generated = true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in class: {0}, method: generateXMLDataFile {1}", new Object[]{SOURCE_CLASS, e});
        }
        return generated;
    }

    private DataObject getLatestDBData(List<Long> fileAuditIds) throws DataAccessException {
        // Starts from the shared override query with both arguments null. The columns selected
        // below rely on that base query already including ResFileAudit, EventFiles, Resource and
        // ResBusinessOverride.
        SelectQuery selectQuery = new FalsePositiveUtil().getOverrideSQ(null, null);
        // Adds the justification rows by matching JUSTICATION_ID between ResBusinessOverride and
        // DLPJustification.
        selectQuery.addJoin(new Join("ResBusinessOverride", "DLPJustification",
                new String[]{"JUSTICATION_ID"}, new String[]{"JUSTICATION_ID"}, 2));

        // Limits the rows to the audit ids taken from the alert JSON.
        selectQuery.setCriteria(new Criteria(new Column("ResFileAudit", "FILE_AUDIT_ID"), fileAuditIds.toArray(), QueryConstants.IN));

        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "NAME"));
        selectQuery.addSelectColumn(new Column("ResFileAudit", "*"));
        selectQuery.addSelectColumn(new Column("EventFiles", "FILE_ID"));
        selectQuery.addSelectColumn(new Column("EventFiles", "FILE_AUDIT_ID"));
        selectQuery.addSelectColumn(new Column("EventFiles", "FILE_NAME"));
        selectQuery.addSelectColumn(new Column("ResBusinessOverride", "*"));
        selectQuery.addSelectColumn(new Column("DLPJustification", "*"));

        return SyMUtil.getPersistence().get(selectQuery);
    }
}
