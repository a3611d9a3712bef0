/*
 * For the FalsePositiveReport dashboard view, attaches per-resource corporate-boundary and
 * per-policy data-class false-positive counts to DLP policy rows. It keeps rows where either count
 * passes a comparison with 0, limits the rows returned and applies role-based group restriction.
 * setSortColumn then orders by both counts, but only when the parent's sort handling left no sort
 * column. The direction comes from the _SO parameter.
 */
package com.me.smp.dlp.core.webclient.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.dlp.core.util.DlpWebClientUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DashBoardFPReportRetriverAction extends DCViewRetrieverAction
{
    private static final Logger  LOGGER = Logger.getLogger("DataLossPreventionLogger");
    
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) 
    {
        try
        {
            String viewName = viewCtx.getUniqueId();
            HttpServletRequest request = viewCtx.getRequest();
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // This criterion on Policy.POLICY_TYPE with the value DataLossPrevention is later
            // ANDed with the count filter.
            Criteria criteria = new Criteria(Column.getColumn("Policy","POLICY_TYPE"),"DataLossPrevention",0);
            DlpWebClientUtil dlpWebClientUtil = new DlpWebClientUtil();
            
            if (viewName.equals("FalsePositiveReport")) {
                // The select column names the alias corpBoundaryFPCountTable, so the table
                // returned by getCBFPCountTable must carry that name; it joins
                // Resource.RESOURCE_ID to its GROUP_RESOURCE_ID.
                selectQuery.addJoin(new Join(Table.getTable("Resource"),dlpWebClientUtil.getCBFPCountTable(),new String[]{"RESOURCE_ID"},new String[]{"GROUP_RESOURCE_ID"},1));
                selectQuery.addSelectColumn(new Column("corpBoundaryFPCountTable","FPCB","FPCB"));
                selectQuery.addJoin(new Join(Table.getTable("Policy"),dlpWebClientUtil.getDCFPCountTable(),new String[]{"POLICY_ID"},new String[]{"DLP_POLICY_ID"},1));
                selectQuery.addSelectColumn(new Column("dataClassFPCountTable","FPDC","FPDC"));
                selectQuery.setRange(new Range(0, 6));
                // A row qualifies through either count, because the two criteria are ORed before
                // being ANDed with the policy-type criterion.
                Criteria dataClassCriteria = new Criteria(new Column("dataClassFPCountTable", "FPDC"),0,1).or(new Criteria(new Column("corpBoundaryFPCountTable", "FPCB"),0,1)); 
                selectQuery.setCriteria(dataClassCriteria.and(criteria));
                selectQuery = RBCAQueryProvider.getRBCGQueryUsingCG(selectQuery,loginID);
            }
        }
        catch(Exception ex)
        {
            // The exception is only logged, so the parent still receives the query as far as it
            // was built.
            LOGGER.log(Level.WARNING,"DashBoardFPReportRetriverAction : setCriteria : Exception occurred while setting criteria for View:",ex);
        }
        super.setCriteria(selectQuery, viewCtx);
    }
    
    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws
            Exception {
        // The parent runs first, so the count ordering below only applies when it added no sort
        // column.
        super.setSortColumn(query, viewCtx);
        String viewName = viewCtx.getUniqueId();
        List<SortColumn> sortCols = query.getSortColumns();
        HttpServletRequest request = viewCtx.getRequest();
        if (sortCols.isEmpty()) {
            String sortOrder = request.getParameter("_SO");
            // Only the exact value "A" gives ascending order; a missing value or "a" stays
            // descending.
            Boolean isAsc = false;
            if (sortOrder != null && sortOrder.equals("A")) {
                isAsc = true;
            }
            if(viewName.equals("FalsePositiveReport")){
                // FPCB is added first, so FPDC only orders rows that tie on the corporate-boundary
                // count.
                SortColumn corpBoundFPCountCol = new SortColumn(Column.getColumn("corpBoundaryFPCountTable","FPCB"), isAsc);
                query.addSortColumn(corpBoundFPCountCol);
                SortColumn dataClassFPCountCol = new SortColumn(Column.getColumn("dataClassFPCountTable","FPDC"), isAsc);
                query.addSortColumn(dataClassFPCountCol);
            }
        }
    }
}
