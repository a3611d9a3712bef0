/*
 * Prepares the DlpNetworkRulesReport view. setCriteria passes the framework's query to
 * DlpWebClientUtil.getNetworkRules for the current customer, continues with the query it returns
 * and can narrow it by data class. setSortColumn supplies a sort when the parent has not set one.
 * The column references assume the tables DataRulesUnion and ruleCgCountTable exist in the built
 * query.
 */
package com.me.smp.dlp.core.webclient.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.smp.dlp.core.util.DlpWebClientUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

    public class DlpNetworkRulesReportAction extends DCViewRetrieverAction {
        private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
        @Override
        public void setCriteria(SelectQuery selectQuery, final ViewContext viewCtx) {
            try {
                final String viewName = viewCtx.getUniqueId();
                final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                HttpServletRequest request = viewCtx.getRequest();
                if (viewName.equals("DlpNetworkRulesReport")) {
                    // Reassigning the parameter changes only the local reference. The rebuilt
                    // query reaches the framework only through the super.setCriteria call below,
                    // which also runs when an exception was logged.
                    selectQuery =  new DlpWebClientUtil().getNetworkRules(selectQuery, customerId);
                    String ruleClassFilterVal=request.getParameter("ruleClassFilter");
                    // A missing ruleClassFilter or the value all keeps every data class. Any other
                    // value is set as the criteria, matched for equality against
                    // DataRulesUnion.DATACLASS_ID.
                    if((ruleClassFilterVal != null) && (!ruleClassFilterVal.equals("all"))) {
                        selectQuery.setCriteria(new Criteria(Column.getColumn("DataRulesUnion", "DATACLASS_ID"), ruleClassFilterVal, 0));
                    }
                }
            }
            catch (final Exception ex) {
                LOGGER.log(Level.WARNING, "DlpNetworkRulesReportAction : setCriteria : Exception :", ex);
            }
            super.setCriteria(selectQuery, viewCtx);
        }
        
        @Override
        public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
            super.setSortColumn(query, viewCtx);
            final String viewName = viewCtx.getUniqueId();
            final HttpServletRequest request = viewCtx.getRequest();
            final String sortColName = request.getParameter("_SB");
            final List<SortColumn> sortCols = query.getSortColumns();
            if (viewName.equals("DlpNetworkRulesReport")) {
                // With a _SB parameter, only CGCOUNT adds a sort, ascending only when _SO is A.
                // Other keys leave the query unsorted, and without _SB the default below applies.
                if (sortColName != null && sortCols.isEmpty()) {
                    String sortOrder = request.getParameter("_SO");
                    Boolean isAsc = (sortOrder != null && sortOrder.equals("A")) ? true : false;
                    if (sortColName.equals("CGCOUNT")) {
                        query.addSortColumn(new SortColumn(Column.getColumn("ruleCgCountTable", sortColName), isAsc));
                    }
                }
                else if (sortCols.isEmpty()) {
                    // By default let's sort the rows based on rule name in the view. 
                    query.addSortColumn(new SortColumn(Column.getColumn("DataRulesUnion", "DATARULE_NAME"), true));
                }
            }
        }
    }
