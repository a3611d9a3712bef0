/*
 * Builds the query for the DlpCBfalsepositiveReport view. It lists each distinct boundary value
 * from file audits whose corporate boundary result is overridden as a false positive, together
 * with a resource count for that value. Data flows from ResFPCorporateBoundary through EventFiles
 * to ResFileAudit, then to a derived count table keyed on BOUNDARY_VALUE. Other views get null.
 */
package com.me.smp.dlp.core.webclient.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;
import com.me.smp.dlp.core.util.DlpWebClientUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DlpNetworkCBFalsePostiveAction extends DCViewRetrieverAction {
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
        SelectQuery selectQuery = null;
        String viewName = viewContext.getUniqueId();
        HttpServletRequest request = viewContext.getRequest();
        try {
            if (viewName.equals("DlpCBfalsepositiveReport")) {
                selectQuery = new SelectQueryImpl(Table.getTable("ResFPCorporateBoundary"));
                // The override-type test sits in the join condition, so only rows whose
                // OVERRIDE_TYPE is in FALSE_POSITIVE_CRITERIA link to EventFiles.
                Criteria joinCriteria = (new Criteria(Column.getColumn("ResFPCorporateBoundary", "OVERRIDE_TYPE"), DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, 8)
                        .and(new Criteria(Column.getColumn("ResFPCorporateBoundary", "FILE_ID"), Column.getColumn("EventFiles", "FILE_ID"), 0)));
                selectQuery.addJoin(new Join("ResFPCorporateBoundary", "EventFiles", joinCriteria, 2));
                joinCriteria = new Criteria(Column.getColumn("EventFiles", "FILE_AUDIT_ID"), Column.getColumn("ResFileAudit", "FILE_AUDIT_ID"), 0);
                Criteria boundaryTypeCriteria  = null;
                // A fpBoundaryTypeFilter of all, or no such parameter, leaves the ResFileAudit
                // join unrestricted. Any other value must equal BOUNDARY_TYPE inside that join.
                String filterVal = request.getParameter("fpBoundaryTypeFilter");
                if(filterVal != null && !filterVal.equals("all")) {
                    boundaryTypeCriteria = new Criteria(Column.getColumn("ResFileAudit", "BOUNDARY_TYPE"), (filterVal), 0);
                }
                if(boundaryTypeCriteria != null) {
                    joinCriteria = joinCriteria.and(boundaryTypeCriteria);
                }
                selectQuery.addJoin(new Join("EventFiles", "ResFileAudit", joinCriteria, 2));
                Column boundaryValueColumn = new Column("ResFileAudit","BOUNDARY_VALUE");
                boundaryValueColumn.setColumnAlias("BOUNDARYVALUE");
                // The count table is requested with argument 0 and must be named
                // fpValueResourceCountTable, the name the RESOURCECOUNT column below refers to.
                DerivedTable fpValueResourceCountTable =  new DlpWebClientUtil().getResourceCountForFPValue(0); 
                selectQuery.addJoin(new Join(Table.getTable("ResFileAudit"), fpValueResourceCountTable,new String[]{"BOUNDARY_VALUE"}, new String[]{"BOUNDARY_VALUE"}, 2));
                Column resourceColumn = new Column("fpValueResourceCountTable", "RESOURCECOUNT", "RESOURCECOUNT");
                selectQuery.addSelectColumn(boundaryValueColumn);
                selectQuery.addSelectColumn(resourceColumn);
                // Grouping by both selected columns collapses repeated values: three audits with
                // BOUNDARY_VALUE x and RESOURCECOUNT 4 become one row x, 4.
                List grpByList=new ArrayList();
                grpByList.add(boundaryValueColumn);
                grpByList.add(resourceColumn);
                GroupByClause grpBY=new GroupByClause(grpByList);
                selectQuery.setGroupByClause(grpBY);
            }
        }
        catch (final Exception ex) {
            // Exceptions are logged and not rethrown. Once the query object exists, a later
            // failure returns it partly built.
            LOGGER.log(Level.WARNING, "DlpNetworkCBFalsePostiveAction : fetchAndCacheSelectQuery : Exception :", ex);
        }
        return selectQuery;
    }
}
