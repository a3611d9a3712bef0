/*
 * Builds the query for three file-audit views: it filters audit rows by event type and status,
 * narrows them by custom group or resource, and joins each file to its override, justification and
 * top-priority data rule. Request parameters are turned into criteria first, and most of them are
 * placed in the inner join condition between ResFileAudit and EventFiles rather than in the WHERE
 * clause. Only the justification and resource filters reach the WHERE clause, through the shared
 * local criteria. Every path ends in the parent's setCriteria, except a bad numeric parameter,
 * which is rethrown.
 */
package com.me.smp.dlp.core.webclient.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.common.util.SMPLogUtil;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;
import com.me.smp.dlp.core.util.DataClassificationUtil;
import com.me.smp.dlp.core.util.DlpCommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class EndpointActivityAction extends DCViewRetrieverAction {


    /**
     * Per-instance logger bound to the same named logger as the override audit action, so both
     * actions log to one place.
     */
    private final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private String SOURCE_CLASS = EndpointActivityAction.class.getName();

    /**
     * Views other than the three named ones add nothing here and go straight to the parent's
     * setCriteria.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, final ViewContext viewCtx) {

        String viewName = viewCtx.getUniqueId();
        try {
            final HttpServletRequest request = viewCtx.getRequest();
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();

            // The criteria local is shared: the status filter may set a justification test, and
            // the resource filter is ANDed onto it through addAndCriteria.
            Criteria criteria = null, joinCriteria = null, actionCriteria = null, boundaryTypeCriteria = null;

            String customGroup = request.getParameter("customGroupFilter");
            String resourceID = viewCtx.getRequest().getParameter("resourceId");

            if (viewName.equals("EndpointActivityReport") || viewName.equals("SensitiveEventsView") || viewName.equals("SensitiveFileAudit")) {

                String eventTypeFilter = request.getParameter("eventTypeFilter");

                if (eventTypeFilter != null && !eventTypeFilter.isEmpty() && !eventTypeFilter.equals("all")) {

                    // A non-numeric value throws here; the catch below logs it and rethrows it.
                    Long eventTypeID = Long.parseLong(eventTypeFilter);

                    List<Long> boundaryTypes = new ArrayList<>();
                    // Maps the UI event type to boundary type ids, for example "2" gives both
                    // printer ids, so the IN criteria below matches either printer kind; any other
                    // id leaves the list empty.
                    if (eventTypeID == 0) {
                        boundaryTypes.add(DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID);
                    } else if (eventTypeID == 1) {
                        boundaryTypes.add(DlpFalsePositiveConstants.CB_DEVICE_ID);
                    } else if (eventTypeID == 2) {
                        boundaryTypes.add(DlpFalsePositiveConstants.CB_NET_PRINTER_ID);
                        boundaryTypes.add(DlpFalsePositiveConstants.CB_USB_PRINTER_ID);
                    } else if (eventTypeID == 4) {
                        boundaryTypes.add(DlpFalsePositiveConstants.CB_ENTERPRISE_APP_ID);
                    }else if (eventTypeID == 3) {
                        boundaryTypes.add(DlpFalsePositiveConstants.CB_EMAIL_ID);
                    }

                    // Goes into the join condition, so audit rows of other boundary types find no
                    // EventFiles match under the inner join and drop out.
                    boundaryTypeCriteria = new Criteria(new Column("ResFileAudit", "BOUNDARY_TYPE"), boundaryTypes.toArray(), QueryConstants.IN);
                } else if (viewName.equals("SensitiveFileAudit")) { // Default.
                    boundaryTypeCriteria = new Criteria(new Column("ResFileAudit", "BOUNDARY_TYPE"), DlpFalsePositiveConstants.CB_EMAIL_ID, QueryConstants.NOT_EQUAL);
                }

                // The parsing and "all" handling here match the event type filter above.
                String eventStatus = request.getParameter("eventStatusFilter");

                if (eventStatus != null && !eventStatus.isEmpty() && !eventStatus.equals("all")) {

                    Long eventStatusID = Long.parseLong(eventStatus);
                    if (eventStatusID == DlpFalsePositiveConstants.ALLOWED_ACTION) {
                        actionCriteria = new Criteria(new Column("ResFileAudit", "EVENT_TYPE"), DlpFalsePositiveConstants.ALLOWED, QueryConstants.EQUAL);
                    } else if (eventStatusID == DlpFalsePositiveConstants.BLOCKED_ACTION) {
                        actionCriteria = new Criteria(new Column("ResFileAudit", "EVENT_TYPE"), DlpFalsePositiveConstants.BLOCKED, QueryConstants.EQUAL);
                    } else if (eventStatusID == DlpFalsePositiveConstants.REPORT_FP_ACTION) {
                        actionCriteria = new Criteria(new Column("ResFileAudit", "EVENT_TYPE"), DlpFalsePositiveConstants.REPORT_FP, QueryConstants.EQUAL);
                    } else if (eventStatusID == DlpFalsePositiveConstants.FP_OVERRIDE_ACTION) {
                        actionCriteria = new Criteria(new Column("ResFileAudit", "EVENT_TYPE"), DlpFalsePositiveConstants.OVERRIDE_SELF, QueryConstants.EQUAL);
                        // Both override statuses match EVENT_TYPE OVERRIDE_SELF; they differ only
                        // in whether the left-joined justification value is null (FP override) or
                        // present (business override).
                        criteria = new Criteria(new Column("DLPJustification", "JUSTICATION_VALUE"), null, QueryConstants.EQUAL);
                    } else if (eventStatusID == DlpFalsePositiveConstants.BUSINESS_OVERRIDE_ACTION) {
                        actionCriteria = new Criteria(new Column("ResFileAudit", "EVENT_TYPE"), DlpFalsePositiveConstants.OVERRIDE_SELF, QueryConstants.EQUAL);
                        criteria = new Criteria(new Column("DLPJustification", "JUSTICATION_VALUE"), null, QueryConstants.NOT_EQUAL);
                    }

                } else if (viewName.equals("SensitiveFileAudit")) { // Default.
                    actionCriteria = new Criteria(new Column("ResFileAudit", "EVENT_TYPE"), new Long[]{DlpFalsePositiveConstants.ALLOWED, DlpFalsePositiveConstants.OVERRIDE_SELF}, QueryConstants.IN);
                }

                // A custom group filter takes precedence, and the resourceId parameter is ignored
                // whenever a group other than "all" is given.
                if (customGroup != null && !customGroup.isEmpty() && !customGroup.equals("all")) {
                    final Long cgID = Long.parseLong(customGroup);
                    selectQuery = new DlpCommonUtil().getAssociatedCustomGroupResourcesSQ(selectQuery, cgID);
                } else if (resourceID != null) {
                    // Zero or negative ids, such as "0", add no resource filter; the criteria
                    // compares against the raw string, not the parsed number.
                    if (Long.parseLong(resourceID) > 0) {
                        criteria = addAndCriteria(criteria, new Criteria(new Column("Resource", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
                    }
                }

                // Filters are folded into this inner join condition; only the criteria local is
                // applied as the WHERE clause further down.
                joinCriteria = new Criteria(Column.getColumn("ResFileAudit",  "FILE_AUDIT_ID"), Column.getColumn("EventFiles",  "FILE_AUDIT_ID"), QueryConstants.EQUAL);
                
                if(boundaryTypeCriteria != null){
                    joinCriteria = joinCriteria.and(boundaryTypeCriteria);
                }
                
                if(actionCriteria != null){
                    joinCriteria = joinCriteria.and(actionCriteria);
                }
        
                // The returned query replaces selectQuery, so every join and column below is added
                // to that returned query.
                selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery, DlpConstants.DLP_SUPPORTED_PLATFORM);
        
                selectQuery.addJoin(new Join("ResFileAudit", "EventFiles", joinCriteria, Join.INNER_JOIN));
                // Left joins keep files that have no business override or justification, leaving
                // their override and justification columns null.
                selectQuery.addJoin(new Join("EventFiles", "ResBusinessOverride", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.LEFT_JOIN)); 
                selectQuery.addJoin(new Join("ResBusinessOverride", "DLPJustification", new String[]{"JUSTICATION_ID"}, new String[]{"JUSTICATION_ID"}, Join.LEFT_JOIN));

                // Subquery over EventRules keeping only rows with PRIORITY 1, giving each file its
                // highest-priority rule and that rule's source.
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("EventRules"));
                subQuery.setCriteria(new Criteria(Column.getColumn("EventRules", "PRIORITY"), Integer.valueOf(1), QueryConstants.EQUAL));
                subQuery.addSelectColumn(Column.getColumn("EventRules","FILE_ID"));
                subQuery.addSelectColumn(Column.getColumn("EventRules","DATARULE_ID"));
                subQuery.addSelectColumn(Column.getColumn("EventRules", "SOURCE_TYPE"));
                subQuery.addSelectColumn(Column.getColumn("EventRules", "SOURCE_VALUE"));
                DerivedTable derivedTable = new DerivedTable("DerivedTable", subQuery);
        
                // A left join, so files without a PRIORITY 1 rule still appear, with null rule and
                // source columns.
                selectQuery.addJoin(new Join(Table.getTable("EventFiles"), derivedTable,  new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.LEFT_JOIN));
                // The union comes from DataClassificationUtil for the current customer and is
                // joined on DATARULE_ID to supply the data class and rule names.
                DerivedTable dataRulesUnion = new DataClassificationUtil().getDataRuleTillDataClassUnion(null, customerId);
                selectQuery.addJoin(new Join(derivedTable, dataRulesUnion,  new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, Join.LEFT_JOIN));
        
                selectQuery.addSelectColumn(Column.getColumn("ResBusinessOverride",  "OVERRIDE_COMMENT"));
                selectQuery.addSelectColumn(Column.getColumn("DLPJustification",  "JUSTICATION_VALUE"));
        
                selectQuery.addSelectColumn(new Column(derivedTable.getTableAlias(),  "SOURCE_TYPE"));
                Column sourceValueColumn = new Column(derivedTable.getTableAlias(),  "SOURCE_VALUE");
                // The SOURCE_VALUE column taken from the derived table is given the CHAR data type
                // explicitly.
                sourceValueColumn.setDataType("CHAR");
                selectQuery.addSelectColumn(sourceValueColumn);
        
                // The third argument is a column alias, so FILE_NAME comes back under the name
                // FILE_PATH.
                selectQuery.addSelectColumn(Column.getColumn("EventFiles",  "FILE_NAME",  "FILE_PATH"));
        
                selectQuery.addSelectColumn(Column.getColumn(dataRulesUnion.getTableAlias(),  "DATACLASS_NAME"));
                selectQuery.addSelectColumn(Column.getColumn(dataRulesUnion.getTableAlias(),  "DATARULE_ID"));
                selectQuery.addSelectColumn(Column.getColumn(dataRulesUnion.getTableAlias(),  "DATARULE_NAME"));
                
                // Set only when the justification or resource filter produced a condition;
                // otherwise the query's criteria is left as it is.
                if( criteria != null){
                    selectQuery.setCriteria(criteria);
                }
                
            }

        } catch (NumberFormatException e) {
            // A bad number is rethrown so the request fails rather than showing unfiltered rows.
            SMPLogUtil.addLog(LOGGER, Level.SEVERE, "{0} : setCriteria : Invalid numeric request parameter for View : {1}", new Object[] {SOURCE_CLASS, viewName}, e);
            throw e;
        } catch (Exception e) {
            // Other failures are logged and swallowed so the view still renders through the
            // parent's criteria.
            SMPLogUtil.addLog(LOGGER, Level.SEVERE, "{0} : setCriteria : Exception occurred while setting criteria for View : {1}", new Object[] {SOURCE_CLASS, viewName}, e);
        }

        // Reached on success and after a swallowed exception; in the second case the query may
        // already hold some of the joins added above.
        super.setCriteria(selectQuery, viewCtx);
    }

    /**
     * Returns addCriteria unchanged when baseCriteria is null, otherwise baseCriteria AND
     * addCriteria.
     */
    private Criteria addAndCriteria(Criteria baseCriteria, Criteria addCriteria) {
        if (baseCriteria != null) {
            baseCriteria = baseCriteria.and(addCriteria);
        } else {
            baseCriteria = addCriteria;
        }
        return baseCriteria;
    }

}
