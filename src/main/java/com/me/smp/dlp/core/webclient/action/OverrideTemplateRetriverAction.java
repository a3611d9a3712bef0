/*
 * Builds the override audit view. It joins ResBusinessOverride to EventFiles, then to
 * ResFileAudit, Resource and ManagedComputer. The justification, event type and resource filters
 * are placed in those inner join conditions, so rows that fail them drop out of the result.
 * Filtering by custom group and by security-managed computer is applied by passing the query to
 * helpers and taking back the query they return. setSortColumn always adds a descending sort on
 * ResFileAudit.EVENT_TIME, except when the parent has set no sort and the request names a sort
 * column.
 */
package com.me.smp.dlp.core.webclient.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.common.util.SMPLogUtil;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;
import com.me.smp.dlp.core.util.DlpCommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class OverrideTemplateRetriverAction extends DCViewRetrieverAction {


    /**
     * Static logger bound to the same named logger used by the endpoint activity action.
     */
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private String sourceClass = OverrideTemplateRetriverAction.class.getName();

    @Override
    public void setCriteria(SelectQuery selectQuery, final ViewContext viewContext) {
        String viewName = viewContext.getUniqueId();
        try {
            HttpServletRequest request = viewContext.getRequest();

            Criteria joinCriteria = null, justficationCriteria = null, boundaryTypeCriteria = null, resourceCriteria = null;
            ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

            if (viewName.equals("OverrideAuditTemplate")) {

                String justificationValue = request.getParameter("justificationFilter");

                // The justification id is ANDed into the join condition from ResBusinessOverride
                // to EventFiles, so only overrides with that justification survive the inner join.
                if (justificationValue != null && !justificationValue.isEmpty() && !justificationValue.equals("all")) {

                    Long justificationID = Long.parseLong(justificationValue);
                    justficationCriteria = new Criteria(new Column("ResBusinessOverride", "JUSTICATION_ID"), justificationID, QueryConstants.EQUAL);
                }

                joinCriteria = new Criteria(Column.getColumn("ResBusinessOverride", "FILE_ID"), Column.getColumn("EventFiles", "FILE_ID"), QueryConstants.EQUAL);

                if (justficationCriteria != null) {
                    joinCriteria = joinCriteria.and(justficationCriteria);
                }

                selectQuery.addJoin(new Join("ResBusinessOverride", "EventFiles", joinCriteria, Join.INNER_JOIN));

                String eventTypeFilter = request.getParameter("eventTypeFilter");
                if (eventTypeFilter != null && !eventTypeFilter.isEmpty() && !eventTypeFilter.equals("all")) {

                    Long eventTypeID = Long.parseLong(eventTypeFilter);

                    List<Long> boundaryTypes = new ArrayList<>();
                    // Unlike the endpoint activity view, every id other than 0, 1 and 2 maps to
                    // the email boundary type, so "4" also selects email events.
                    if (eventTypeID == 0) {
                        boundaryTypes.add(DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID);
                    } else if (eventTypeID == 1) {
                        boundaryTypes.add(DlpFalsePositiveConstants.CB_DEVICE_ID);
                    } else if (eventTypeID == 2) {
                        boundaryTypes.add(DlpFalsePositiveConstants.CB_NET_PRINTER_ID);
                        boundaryTypes.add(DlpFalsePositiveConstants.CB_USB_PRINTER_ID);
                    } else {
                        boundaryTypes.add(DlpFalsePositiveConstants.CB_EMAIL_ID);
                    }

                    boundaryTypeCriteria = new Criteria(new Column("ResFileAudit", "BOUNDARY_TYPE"), boundaryTypes.toArray(), QueryConstants.IN);
                }

                String resource = request.getParameter("resourceFilter");
                if (resource != null && !resource.isEmpty() && !resource.equals("all")) {
                    Long resourceID = Long.parseLong(resource);
                    resourceCriteria = new Criteria(new Column("ResFileAudit", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
                }

                // joinCriteria is reused for each new join; the previous condition is already held
                // by the Join added above.
                joinCriteria = new Criteria(Column.getColumn("EventFiles", "FILE_AUDIT_ID"), Column.getColumn("ResFileAudit", "FILE_AUDIT_ID"), QueryConstants.EQUAL);

                if (boundaryTypeCriteria != null) {
                    joinCriteria = joinCriteria.and(boundaryTypeCriteria);
                }

                if (resourceCriteria != null) {
                    joinCriteria = joinCriteria.and(resourceCriteria);
                }

                selectQuery.addJoin(new Join("EventFiles", "ResFileAudit", joinCriteria, Join.INNER_JOIN));

                selectQuery.addJoin(new Join("ResFileAudit", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

                joinCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL);
                // Only computers whose MANAGED_STATUS equals 61 pass this inner join, so rows from
                // other computers are excluded.
                joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL));
                selectQuery.addJoin(new Join("Resource", "ManagedComputer", joinCriteria, Join.INNER_JOIN));

                // include associated resources for the custom group filter 
                String cgValue = request.getParameter("customGroupFilter");

                // Compared without case here, so "ALL" also skips the custom group filter.
                if (cgValue != null && !cgValue.isEmpty() && !cgValue.equalsIgnoreCase("all")) {
                    Long customGroupID = Long.parseLong(cgValue);
                    selectQuery = new DlpCommonUtil().getAssociatedCustomGroupResourcesSQ(selectQuery, customGroupID);
                }

                // The aliases match the names a request sends in _SB, for example
                // "ResFileAudit.EVENT_TIME" in setSortColumn.
                selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME", "Resource.NAME"));
                selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "USER", "ResFileAudit.USER"));
                selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "BOUNDARY_TYPE", "ResFileAudit.BOUNDARY_TYPE"));
                selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "EVENT_TIME", "ResFileAudit.EVENT_TIME"));
                selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "BOUNDARY_VALUE", "ResFileAudit.BOUNDARY_VALUE"));

                selectQuery.addSelectColumn(Column.getColumn("EventFiles", "FILE_NAME", "FILE_PATH"));

                // Applied after all joins are added, the reverse of the endpoint activity action's
                // order; the returned query replaces selectQuery.
                selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery, DlpConstants.DLP_SUPPORTED_PLATFORM);

            }

        } catch (Exception ex) {
            // Any failure, including a bad number, is wrapped and rethrown, so the parent's
            // setCriteria is skipped and the request fails.
            SMPLogUtil.addLog(LOGGER, Level.SEVERE, "{0} : setCriteria : Exception occurred while setting criteria for View : {1}", new Object[] {sourceClass, viewName}, ex);
            throw new RuntimeException(ex);
        }

        super.setCriteria(selectQuery, viewContext);
    }

    /**
     * Lets the parent set its sort first, then adds to it based on what the parent left and what
     * the request asks for.
     */
    @Override
    public void setSortColumn(final SelectQuery query, final ViewContext viewCtx) throws Exception {
        super.setSortColumn(query, viewCtx);

        final List<SortColumn> sortCols = query.getSortColumns();
        final HttpServletRequest request = viewCtx.getRequest();
        final String sortOrder = request.getParameter("_SO");
        final String sortColName = request.getParameter("_SB");

        // Custom sorting applies only when the parent added no sort and both _SO and _SB are
        // present.
        if (sortCols.isEmpty() && sortOrder != null && sortColName != null) {
            Boolean isAsc = false;

            // Any order other than "A" sorts descending.
            if (sortOrder.equals("A")) {
                isAsc = true;
            }

            Column sortCol = null;

            // Only the EVENT_TIME alias is recognised; for example "_SB=Resource.NAME" leaves
            // sortCol null and adds no sort at all.
            if (sortColName.equals("ResFileAudit.EVENT_TIME")) {
                sortCol = Column.getColumn("ResFileAudit", "EVENT_TIME");
            }

            if (sortCol != null) {
                query.addSortColumn(new SortColumn(sortCol, isAsc));
            }
        } else {
            // Also runs when the parent already set a sort, so EVENT_TIME descending is then
            // appended as a later sort key after the parent's.
            query.addSortColumn(new SortColumn(Column.getColumn("ResFileAudit", "EVENT_TIME"), false));
        }
    }

}
