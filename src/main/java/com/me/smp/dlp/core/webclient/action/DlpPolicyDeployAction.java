/*
 * Shapes the query behind the deployed DLP policy views before the framework runs it. setCriteria
 * always limits rows to policies of type DataLossPrevention. For the views DLPDeployedPolicies and
 * DLPDeployedPoliciesForCG it also limits rows to the current customer and to custom groups of the
 * listed type and categories, and left-joins derived count tables keyed on policy ID. The query
 * then passes through RBCAQueryProvider with the login ID, gets a default sort if it has none, and
 * goes to the superclass. setSortColumn runs after the superclass's own sorting and adds a column
 * only when none was set.
 */
package com.me.smp.dlp.core.webclient.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.dlp.core.util.DlpWebClientUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DlpPolicyDeployAction extends DCViewRetrieverAction {

    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

    public DlpPolicyDeployAction() {
    }

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        try
        {
            String viewName = viewCtx.getUniqueId();
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

            Criteria criteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"),"DataLossPrevention",QueryConstants.EQUAL);
            
            // Both views get the customer filter, the member counts and the custom group filters;
            // the data group and FP counts below are added only for DLPDeployedPolicies, because
            // the inner check excludes the per-group view.
            if(viewName.equals("DLPDeployedPolicies") || viewName.equals("DLPDeployedPoliciesForCG")) {
            	criteria = criteria.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            	DlpWebClientUtil dlpWebClientUtil = new DlpWebClientUtil();
            	if(!viewName.equalsIgnoreCase("DLPDeployedPoliciesForCG")) {
            		DerivedTable dataGroupCountTable = dlpWebClientUtil.getDerivedDataGroupCount();
                    // A left join keeps policies that have no rows in the derived table, so their
                    // count columns come back null instead of the policy dropping out of the list.
                    selectQuery.addJoin(new Join(Table.getTable("Policy"), dataGroupCountTable, new String[]{"POLICY_ID"}, new String[]{"DLP_POLICY_ID"}, Join.LEFT_JOIN));
                    selectQuery.addSelectColumn(new Column("DataGroupCountTable", "COUNT", "COUNT"));
                    selectQuery.addSelectColumn(new Column("DataGroupCountTable", "DLP_POLICY_ID"));
                    
                    DerivedTable fpDCCountTable = dlpWebClientUtil.getFPDCCountForCG();
                    selectQuery.addJoin(new Join(Table.getTable("Policy"), fpDCCountTable, new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.LEFT_JOIN));
                    Column fpDCCount = new Column("FPDCCountTable", "FPDCCOUNT", "FPDCCOUNT");
                    selectQuery.addSelectColumn(fpDCCount);
                    
                    DerivedTable fpCBCountTable = dlpWebClientUtil.getFPCBCountForCG();
                    selectQuery.addJoin(new Join(Table.getTable("Policy"), fpCBCountTable, new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.LEFT_JOIN));
                    Column fpCBCount = new Column("FPCBCountTable", "FPCBCOUNT", "FPCBCOUNT");
                    selectQuery.addSelectColumn(fpCBCount);
            	}
            	
            	DerivedTable computerCountTable = dlpWebClientUtil.getCGMemberCountTable();
                selectQuery.addJoin(new Join(Table.getTable("Policy"), computerCountTable, new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.LEFT_JOIN));
                Column memberCount = new Column("cGMemberCount", "COUNT", "COUNT");
                // The alias is replaced because the data group count above already uses COUNT;
                // with both selected for DLPDeployedPolicies, COMPUTERCOUNT and COMPLETEDCOUNT
                // give each count a distinct name.
                memberCount.setColumnAlias("COMPUTERCOUNT");
                selectQuery.addSelectColumn(memberCount);
                
                DerivedTable statusCompletedCountTable = dlpWebClientUtil.getPolicyAppliedMemberCountTable();
                selectQuery.addJoin(new Join(Table.getTable("Policy"), statusCompletedCountTable, new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.LEFT_JOIN));
                Column successCount = new Column("PolicyAppliedMemberCount", "COUNT", "COUNT");
                successCount.setColumnAlias("COMPLETEDCOUNT");
                selectQuery.addSelectColumn(successCount);

                criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 1,QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[]{1,5,2,10,11},QueryConstants.IN));

                if(viewName.equals("DLPDeployedPoliciesForCG")) {
                	// Without a customGroupId parameter no single-group filter is added, so every
                	// qualifying group is listed; a non-numeric value makes Long.parseLong throw,
                	// which is logged and rethrown below.
                	String cgResourceID = viewCtx.getRequest().getParameter("customGroupId");
                	if(cgResourceID!=null) {
                		Long resourceID = Long.parseLong(cgResourceID);
	                	criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"),resourceID,QueryConstants.EQUAL));
                	}
                	// With this sort in place, the modified-time default further down is skipped
                	// for this view, as long as the query returned by RBCAQueryProvider still
                	// carries it.
                	selectQuery.addSortColumn(new SortColumn(Column.getColumn("DataGroup", "DATAGROUP_NAME"), true));
                }
            }
            
            if (criteria != null) {
                selectQuery.setCriteria(criteria);
            }
            // The query is reassigned to the provider's result, so the sort check and the
            // superclass call below work on that returned object.
            selectQuery = RBCAQueryProvider.getRBCGQueryUsingCG(selectQuery, loginID);
            List sortColumns = selectQuery.getSortColumns();
            if (sortColumns.size() < 1) {
                selectQuery.addSortColumn(new SortColumn("Policy", "MODIFIED_TIME", false));
                LOGGER.log(Level.INFO, "DlpPolicyDeployAction : setCriteria :: SortColumn added manually for the viewName: {0}", viewName);
            }
        }
        catch(NumberFormatException ex){
        	// Only a bad number in the request aborts the view; any other exception is logged and
        	// swallowed by the next handler, after which the superclass still receives the query
        	// in whatever state it reached, possibly with only some joins added.
        	LOGGER.log(Level.WARNING,"DlpPolicyDeployAction : setCriteria : Invalid numeric request parameter for View:",ex);
        	throw ex;
        }
        catch(Exception ex){
        	LOGGER.log(Level.WARNING,"DlpPolicyDeployAction : setCriteria : Exception occurred while setting criteria for View:",ex);
        }
        super.setCriteria(selectQuery, viewCtx);
    }

    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
        // The superclass sets its sorts first, so sortCols below reflects them and this method
        // only fills a gap.
        super.setSortColumn(query, viewCtx);
        
        String viewName = viewCtx.getUniqueId();
        HttpServletRequest request = viewCtx.getRequest();
        String sortColName = request.getParameter("_SB");
        List<SortColumn> sortCols = query.getSortColumns();
        
        if(viewName.equals("DLPDeployedPolicies")){
            // Reached with a requested sort column and no sort yet: _SO equal to A gives
            // ascending, any other or missing value gives descending. For example, _SB=COUNT&_SO=A
            // sorts ascending on the data group count, while _SB values other than COUNT and
            // FPCOUNT add nothing.
            if(sortColName != null && sortCols.isEmpty()) {
                String sortOrder = request.getParameter("_SO");
                Boolean isAsc = sortOrder != null && sortOrder.equals("A");

                if( sortColName.equals("COUNT")) {
                    query.addSortColumn(new SortColumn(Column.getColumn("DataGroupCountTable", sortColName), isAsc));
                } else if( sortColName.equals("FPCOUNT")) {
                    query.addSortColumn(new SortColumn(Column.getColumn("FPCountTable", sortColName), isAsc));
                }
            } else if(sortCols.isEmpty()){
                query.addSortColumn(new SortColumn(Column.getColumn("Resource","NAME"),true));
            }
        }
    }
    
}
