/*
 * Builds database queries for a data-loss-prevention dashboard, each limited to the current
 * customer, to the computers the security provider selects for
 * DlpConstants.DLP_SUPPORTED_PLATFORM, and to the computer groups of the logged-in user. One
 * method runs a summing query and returns file counts per data class name. getDlpDashBoardEventSQ
 * builds the shared base query over ResFileAudit. getHTMLFeedDO and getSensitiveEventsCountSQ add
 * to that base an EVENT_TYPE filter and a time window set by the "dashboarddaylimit" parameter,
 * then fetch a recent event feed or build a per-boundary count query. Each call builds a new
 * query, and the class holds no state beyond its static logger and name.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpDashboardDataUtil {
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS = DlpDashboardDataUtil.class.getName();

    /**
     * Returns DATACLASS_NAME mapped to the summed CATEGORY_FILE_COUNT. Any exception is logged and
     * ends the read, so the caller gets whatever entries were read before it, which may be none.
     */
    public HashMap<String, Long> getSensitiveContentDistributionData() {

        HashMap<String, Long> map = new HashMap<>();
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            SelectQuery sQ = new SelectQueryImpl(Table.getTable("DataCategoryReport"));
            sQ.addJoin(new Join("DataCategoryReport", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            // The provider returns the query it adds to, so the result is assigned back to sQ; the
            // RBCA call below does the same for the login's computer groups.
            sQ = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(sQ, DlpConstants.DLP_SUPPORTED_PLATFORM);
            sQ=RBCAQueryProvider.getRBCAQueryUsingCG(sQ,loginId);
            // Reports are linked to data class names through the DataCategoryToClassRel table,
            // matching CATEGORY_ID to DATACATEGORY_ID.
            sQ.addJoin(new Join("DataCategoryReport", "DataCategoryToClassRel", new String[]{"CATEGORY_ID"}, new String[]{"DATACATEGORY_ID"}, 1));
            sQ.addJoin(new Join("DataCategoryToClassRel", "DataClass", new String[]{"DATACLASS_ID"}, new String[]{"DATACLASS_ID"}, 1));
            sQ.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));

            Column dataClassNameCol = Column.getColumn("DataClass", "DATACLASS_NAME");
            // A null DATACLASS_NAME is given the label "Custom Rules", and other names are kept
            // unchanged. For example, rows with names null, null and "X" give the keys "Custom
            // Rules" and "X".
            CaseExpression dataClassCE = new CaseExpression("DATACLASS_NAME");
            dataClassCE.addWhen(new Criteria(dataClassNameCol, null, 0), "Custom Rules");//No I18N
            dataClassCE.elseVal(dataClassNameCol);
            sQ.addSelectColumn(dataClassCE);
            Column sumColumn = Column.getColumn("DataCategoryReport", "CATEGORY_FILE_COUNT").summation();
            sumColumn.setColumnAlias("COUNT");
            sQ.addSelectColumn(sumColumn);
            // The case expression depends only on the raw column, so grouping by both makes the
            // same groups as grouping by the name alone.
            List<Column> groupBy = new ArrayList<>();
            groupBy.add(dataClassCE);
            groupBy.add(dataClassNameCol);
            GroupByClause groupByClause = new GroupByClause(groupBy);
            sQ.setGroupByClause(groupByClause);
            DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(sQ);
            while (dataSet.next()) {
                // Value 1 is the label and value 2 is the sum. If two rows have the same label,
                // such as a class actually named "Custom Rules" alongside null names, the later
                // row replaces the earlier one in the map.
                map.put((String) dataSet.getValue(1), (Long) dataSet.getValue(2));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception in getting sensitive data distribution data", e);
        }
        return map;
    }

    /**
     * Returns the newest joined audit rows as a DataObject. A null actionType applies no
     * BOUNDARY_TYPE filter. The value 2 matches any of DlpFalsePositiveConstants.CB_PRINTER_IDS,
     * and any other value needs an exact BOUNDARY_TYPE match. Failures from the persistence call
     * or from parsing the day limit reach the caller.
     */
    public DataObject getHTMLFeedDO(Long actionType) throws Exception {
        SelectQuery selectQuery = getDlpDashBoardEventSQ();
        Criteria criteria = selectQuery.getCriteria();
        if (actionType != null) {
            // The Long is unboxed here, so this compares the numeric value with 2 and does not
            // compare object identity.
            if (actionType != 2) {//No I18N
                criteria = criteria.and(new Criteria(Column.getColumn("ResFileAudit", "BOUNDARY_TYPE"), actionType, 0));//No I8n
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("ResFileAudit", "BOUNDARY_TYPE"), DlpFalsePositiveConstants.CB_PRINTER_IDS, 8));//No I8n
            }
        }
        criteria = criteria.and(new Criteria(Column.getColumn("ResFileAudit", "EVENT_TYPE"), DlpFalsePositiveConstants.ALLOWED, 1)); //No I18N
        // The cutoff is now minus ONE_DAY_MILLI_SECONDS times the "dashboarddaylimit" parameter,
        // so a value of "7" keeps events from the last seven days. A non-numeric value makes
        // Long.parseLong throw.
        criteria = criteria.and(new Criteria(Column.getColumn("ResFileAudit", "EVENT_TIME"), ((Long) (System.currentTimeMillis() - (DlpConstants.ONE_DAY_MILLI_SECONDS * Long.parseLong(DlpParamUtil.getDlpParameter("dashboarddaylimit"))))), 4));//No I18N
        selectQuery.setCriteria(criteria);
        // Each audit can join to several EventFiles rows, and each file can join to several
        // EventRules rows, so one audit may return many rows.
        Join resFileJoin = new Join("ResFileAudit", "EventFiles", new String[]{"FILE_AUDIT_ID"}, new String[]{"FILE_AUDIT_ID"}, 2);
        Join overrideJoin = new Join("EventFiles", "ResBusinessOverride", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 1);
        Join justificationJoin = new Join("ResBusinessOverride", "DLPJustification", new String[]{"JUSTICATION_ID"}, new String[]{"JUSTICATION_ID"}, 1);
        Join dataClassJoin = new Join("EventFiles", "EventRules", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 1);
        Join corpBoundJoin = new Join("EventFiles", "ResFPCorporateBoundary", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 1);
        selectQuery.addJoin(resFileJoin);
        selectQuery.addJoin(overrideJoin);
        selectQuery.addJoin(justificationJoin);
        selectQuery.addJoin(dataClassJoin);
        selectQuery.addJoin(corpBoundJoin);
        selectQuery.addJoin(new Join("EventRules", "DataRules", new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, 1));

        selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "*"));
        // Several joined tables have FILE_ID and FILE_AUDIT_ID columns, so these aliases keep
        // those columns apart in the result.
        Column EventFileAuditId = new Column("EventFiles", "FILE_AUDIT_ID");
        EventFileAuditId.setColumnAlias("EVENT_FILE_AUDIT_ID");
        selectQuery.addSelectColumn(EventFileAuditId);
        Column EventFileId = new Column("EventFiles", "FILE_ID");
        EventFileId.setColumnAlias("EVENT_FILE_ID");
        selectQuery.addSelectColumn(EventFileId);
        selectQuery.addSelectColumn(Column.getColumn("EventFiles", "FILE_NAME"));
        Column ResFileId = new Column("ResBusinessOverride", "FILE_ID");
        ResFileId.setColumnAlias("RES_FILE_ID");
        selectQuery.addSelectColumn(ResFileId);
        Column ResJustificationId = new Column("ResBusinessOverride", "JUSTICATION_ID");
        ResJustificationId.setColumnAlias("RES_JUSTIFICATION_ID");
        selectQuery.addSelectColumn(ResJustificationId);
        Column ResBusinessFileId = new Column("ResBusinessOverride", "FILE_ID");
        ResBusinessFileId.setColumnAlias("RES_BUSINESS_FILE_ID");
        selectQuery.addSelectColumn(Column.getColumn("ResBusinessOverride", "OVERRIDE_COMMENT"));
        selectQuery.addSelectColumn(ResBusinessFileId);
        selectQuery.addSelectColumn(Column.getColumn("DLPJustification", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ResFPCorporateBoundary", "*"));
        Column EventRuleFileId = new Column("EventRules", "FILE_ID");
        EventRuleFileId.setColumnAlias("EVENT_RULE_FILE_ID");
        selectQuery.addSelectColumn(EventRuleFileId);
        Column EventRuleId = new Column("EventRules", "DATARULE_ID");
        EventRuleId.setColumnAlias("EVENT_RULES_ID");
        selectQuery.addSelectColumn(EventRuleId);
        selectQuery.addSelectColumn(Column.getColumn("EventRules", "SOURCE_VALUE"));
        selectQuery.addSelectColumn(Column.getColumn("EventRules", "CLASSIFICATION_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("EventRules", "EVENT_RULE_ID"));
        Column noOfOccurrence = new Column("EventRules", "NO_OF_OCCURRENCES");
        noOfOccurrence.setColumnAlias("EVENT_NO_OF_OCCURRENCES");
        selectQuery.addSelectColumn(noOfOccurrence);
        selectQuery.addSelectColumn(Column.getColumn("EventRules", "SOURCE_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("DataRules", "*"));
        // The rows are sorted newest first before Range(0, 100) is applied, so the range keeps the
        // most recent joined rows, which need not be distinct audits.
        SortColumn timeSort = new SortColumn("ResFileAudit", "EVENT_TIME", false);
        selectQuery.addSortColumn(timeSort);
        selectQuery.setRange(new Range(0, 100));
        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * The base query joins audits to Resource and ManagedComputer, applies the platform and RBCA
     * scoping, and keeps only the current customer with MANAGED_STATUS 61. If an exception occurs,
     * it is logged and the query is returned as far as it was built, possibly with no criteria
     * set.
     */
    public SelectQuery getDlpDashBoardEventSQ() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResFileAudit"));
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            Join resourceJoin = new Join("ResFileAudit", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
            selectQuery.addJoin(resourceJoin);
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery, DlpConstants.DLP_SUPPORTED_PLATFORM);
            selectQuery= RBCAQueryProvider.getRBCAQueryUsingCG(selectQuery,loginId);
            Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0));
            selectQuery.setCriteria(criteria);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, " Exception while getting even select Query", exception);
        }
        return  selectQuery;
    }

    /**
     * Builds a query, without running it, that counts audits per BOUNDARY_TYPE in ascending order,
     * using the same event-type and time filters as getHTMLFeedDO. No boundary filter is applied,
     * so each printer id is counted as its own group.
     */
    public SelectQuery getSensitiveEventsCountSQ() {
        SelectQuery selectQuery = getDlpDashBoardEventSQ();
        Criteria criteria = selectQuery.getCriteria();
        criteria = criteria.and(new Criteria(Column.getColumn("ResFileAudit", "EVENT_TYPE"), DlpFalsePositiveConstants.ALLOWED, 1)); //No I18N
        criteria = criteria.and(new Criteria(Column.getColumn("ResFileAudit", "EVENT_TIME"), ((Long) (System.currentTimeMillis() - (DlpConstants.ONE_DAY_MILLI_SECONDS * Long.parseLong(DlpParamUtil.getDlpParameter("dashboarddaylimit"))))), 4));//No I18N
        selectQuery.setCriteria(criteria);
        Column boundaryTypeColumn = Column.getColumn("ResFileAudit", "BOUNDARY_TYPE");
        // EventFiles is not joined here, so each audit row is counted once under its boundary
        // type.
        Column boundaryTypeCountColumn = Column.getColumn("ResFileAudit", "FILE_AUDIT_ID").count();
        boundaryTypeCountColumn.setColumnAlias("EVENT_COUNT");
        selectQuery.addSelectColumn(boundaryTypeColumn);
        selectQuery.addSelectColumn(boundaryTypeCountColumn);
        selectQuery.addSortColumn(new SortColumn(boundaryTypeColumn, true));
        // The non-aggregated BOUNDARY_TYPE column has to be in the group-by clause so that COUNT
        // gives one row per boundary type.
        List grpList = new ArrayList();
        grpList.add(boundaryTypeColumn);
        GroupByClause groupBy = new GroupByClause(grpList);
        selectQuery.setGroupByClause(groupBy);
        return selectQuery;
    }

}
