/*
 * Adds per-group counts to the DataGroupDetails view. setCriteria joins the data group table to
 * two derived count tables, one of associated custom groups and one of rules, limits rows to the
 * current customer, and then passes the query to the parent. setSortColumn calls the parent first
 * and adds a sort only if none is set yet, mapping the requested key to the matching derived
 * column or falling back to a default. Both methods depend on the derived table names
 * CustomGroupCountTable and RuleCountTable matching between the joins and the column references.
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
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.smp.dlp.core.util.DlpWebClientUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DataGroupRetrieverAction extends DCViewRetrieverAction {

    private static final Logger LOGGER = Logger.getLogger(DataGroupRetrieverAction.class.getName());

    /**
     * Any exception while building the joins is logged and swallowed, so super.setCriteria still
     * runs with whatever joins and columns were added before the failure. Views other than
     * DataGroupDetails pass through unchanged.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        try {
            String viewName = viewCtx.getUniqueId();
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            if (viewName.equals("DataGroupDetails")) {
                Criteria customerIdCriteria = new Criteria(new Column("DataGroup", "CUSTOMER_ID"), customerId, 0);
                
                Table table = new Table("DataGroup");
                Column dataGroupIdColumn = new Column("DataGroup", "DATAGROUP_ID");
                // The count table comes from DlpWebClientUtil. The select column below reads it
                // under the name CustomGroupCountTable, so the derived table must carry that name.
                DerivedTable cgCountTable = new DlpWebClientUtil().getDerivedDataGroupAssociatedCGCount();
                selectQuery.addJoin(new Join(Table.getTable("DataGroup"), cgCountTable, new String[] { "DATAGROUP_ID" },
                        new String[] { "DATAGROUP_ID" }, 1));
                selectQuery.addSelectColumn(new Column("CustomGroupCountTable", "COUNT", "COUNT"));
                
                // Builds a second derived query that yields one row per data group with the number
                // of DATARULE_ID values linked to it; for example, a group linked to rules 7 and 9
                // gives RULE_COUNT 2.
                SelectQuery ruleCountDerivedSQ = new SelectQueryImpl(table);
                ruleCountDerivedSQ.addSelectColumn(dataGroupIdColumn);
                Criteria groupToRuleRelCriteria = new Criteria(new Column("DataGroup", "DATAGROUP_ID"), new Column("DataGroupToRuleRel", "DATAGROUP_ID"), 0);
                Join groupToRuleRelJoin = new Join("DataGroup", "DataGroupToRuleRel", groupToRuleRelCriteria, 1);
                ruleCountDerivedSQ.addJoin(groupToRuleRelJoin);
                Column ruleCountColumn = new Column("DataGroupToRuleRel", "DATARULE_ID").count();
                ruleCountColumn.setColumnAlias("RULE_COUNT");
                ruleCountDerivedSQ.addSelectColumn(ruleCountColumn);
                List grpByList = new ArrayList();
                Column groupIdColumn = new Column("DataGroup", "DATAGROUP_ID");
                grpByList.add(groupIdColumn);
                GroupByClause grpBY = new GroupByClause(grpByList);
                ruleCountDerivedSQ.setGroupByClause(grpBY);
                // The alias RuleCountTable is used again by the select column below and by the
                // RULE_COUNT sort in setSortColumn.
                DerivedTable ruleCountDerivedTable = new DerivedTable("RuleCountTable", ruleCountDerivedSQ);
                Join ruleCountDerivedTableJoin = new Join(Table.getTable("DataGroup"), ruleCountDerivedTable, new String[] { "DATAGROUP_ID" },
                        new String[] { "DATAGROUP_ID" }, 1);
                selectQuery.addJoin(ruleCountDerivedTableJoin);
                selectQuery.addSelectColumn(Column.getColumn("RuleCountTable", "RULE_COUNT", "RULE_COUNT"));
                // Sets the customer filter as the query's criteria, so only groups whose
                // CUSTOMER_ID equals the current customer are listed.
                selectQuery.setCriteria(customerIdCriteria);
                selectQuery.addSortColumn(new SortColumn("DataGroup", "DATAGROUP_ID", true));
            }
        } catch (final Exception ex) {
            LOGGER.log(Level.WARNING, "DataGroupRetrieverAction : setCriteria : Exception occurred while setting criteria for View:", ex);
        }
        super.setCriteria(selectQuery, viewCtx);
    }
    
    /**
     * For DataGroupDetails this acts only when the parent left the query without sort columns. A
     * _SB of COUNT or RULE_COUNT sorts on the derived column, any other _SB adds no sort, and a
     * missing _SB gives the default.
     */
    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
        super.setSortColumn(query, viewCtx);
        final String viewName = viewCtx.getUniqueId();
        final HttpServletRequest request = viewCtx.getRequest();
        final String sortColName = request.getParameter("_SB");
        final List<SortColumn> sortCols = query.getSortColumns();
        if (viewName.equals("DataGroupDetails")) {
            if (sortColName != null && sortCols.isEmpty()) {
                String sortOrder = request.getParameter("_SO");
                // Ascending only when _SO is exactly A; a missing or different value sorts
                // descending.
                Boolean isAsc = (sortOrder != null && sortOrder.equals("A")) ? true : false;
                if (sortColName.equals("COUNT")) {
                    // Reads the sort column from CustomGroupCountTable, where the count added in
                    // setCriteria comes from.
                    query.addSortColumn(new SortColumn(Column.getColumn("CustomGroupCountTable", sortColName), isAsc));
                } else if (sortColName.equals("RULE_COUNT")) {
                    query.addSortColumn(new SortColumn(Column.getColumn("RuleCountTable", sortColName), isAsc));
                }
            }
            else if (sortCols.isEmpty()) {
                // by default let's sort the rows based on last modified in the view.
                query.addSortColumn(new SortColumn(Column.getColumn("DataGroup", "LAST_MODIFIED"), true));
            }
        }
    }
}
