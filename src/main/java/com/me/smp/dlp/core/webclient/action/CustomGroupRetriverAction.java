/*
 * Extends the CustomGroupDetailView query so each custom group row carries the policy of its DLP
 * configuration. Each row also gets the number of ResourcePolicy rows for that policy and the
 * ResourcePolicy row of the computer named by the cid parameter. The existing join onto Resource
 * is rewritten first. Joins then chain FilterToCustomGroupRel to FilterToCollection,
 * CfgDataToCollection, ConfigData (CONFIG_ID equal to DlpConstants.DLP) and CFGDataToPolicy,
 * followed by a derived count table and ResourcePolicy. Role-based restriction for the login is
 * applied last. Errors are only logged, so a partly extended query can still reach the parent.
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
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.util.SMPLogUtil;
import com.me.smp.dlp.core.constants.DlpConstants;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Retriever Action for the custom group detail view. It adds the DLP policy
 * data of each custom group along with its member count.
 *
 */
public class CustomGroupRetriverAction extends DCViewRetrieverAction {

	private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
	private String sourceClass = CustomGroupRetriverAction.class.getName();

	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {

		String viewName = viewCtx.getUniqueId();
		try {
			HttpServletRequest request = viewCtx.getRequest();
			// This value may be null; it is used unparsed as the RESOURCE_ID value in the
			// ResourcePolicy join condition.
			String computerID = viewCtx.getRequest().getParameter("cid");
			// The login is resolved for every view but is used only by the role-based restriction
			// at the end.
			Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			if (viewName.equalsIgnoreCase("CustomGroupDetailView")) {

				// This walks the joins already on the query and replaces the condition of each
				// join whose referenced alias is Resource (any case). The new condition ties
				// Resource.RESOURCE_ID to CustomGroup.RESOURCE_ID and requires RESOURCE_TYPE 101.
				Iterator index = selectQuery.getJoins().iterator();

				for (; index.hasNext();) {
					Join j = (Join) index.next();
					String tb = j.getReferencedTableAlias();
					if (tb.equalsIgnoreCase("Resource")) {
						Criteria cr = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"),
						    Column.getColumn("CustomGroup", "RESOURCE_ID"), 0);

						cr = cr.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"),
						    Integer.valueOf(101), 0));
						j.setCriteria(cr);
					}
				}

				selectQuery.addJoin(new Join("FilterToCustomGroupRel", "FilterToCollection",
				    new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, 2));

				selectQuery.addJoin(new Join("FilterToCollection", "CfgDataToCollection",
				    new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" },
				    2));

				// Both the DLP config id and the CONFIG_DATA_ID link go into one criterion, so the
				// join is built from a criterion instead of from column-name arrays.
				Criteria cr = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"),
				    Integer.valueOf(DlpConstants.DLP), 0)
				    .and(new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"),
				        Column.getColumn("ConfigData", "CONFIG_DATA_ID"), 0));
				selectQuery.addJoin(new Join("CfgDataToCollection", "ConfigData", cr,
				    2));
				
				selectQuery.addJoin(new Join("CfgDataToCollection","CFGDataToPolicy", new String[] { "CONFIG_DATA_ID" },
					    new String[] { "CONFIG_DATA_ID" }, 2));
				
				DerivedTable cgMemberCount = getDerivedCgMemberCount();
				selectQuery.addJoin(new Join(Table.getTable("CFGDataToPolicy"), cgMemberCount, new String[] { "POLICY_ID" },
						new String[] { "POLICY_ID" }, 2));
				
				// The table name cgMemberCount must match the name given to the derived table in
				// getDerivedCgMemberCount, or the column cannot resolve.
				Column system_count = new Column("cgMemberCount", "system_count", "system_count");
 				selectQuery.addSelectColumn(system_count);
				
				Criteria cgCriteria = new Criteria(Column.getColumn("CFGDataToPolicy", "POLICY_ID"),
			    Column.getColumn("ResourcePolicy", "POLICY_ID"), 0);
				cgCriteria = cgCriteria.and(new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"),computerID ,0));
				
				selectQuery.addJoin(new Join("CFGDataToPolicy", "ResourcePolicy", cgCriteria,
			    2));
				
				// The query returned by the role-based provider replaces the local one before it
				// is passed to the parent.
				selectQuery = RBCAQueryProvider.getRBCGQueryUsingCG(selectQuery, loginId);
			}
		} catch (Exception ex) {
			SMPLogUtil.addLog(LOGGER, Level.SEVERE, "{0} : setCriteria : Exception occurred while setting criteria for View : {1}",
					new Object[] { sourceClass, viewName }, ex);
		}
		super.setCriteria(selectQuery, viewCtx);
	}
	
	 /**
	  * Builds a derived table of ResourcePolicy grouped by POLICY_ID, counting RESOURCE_ID per
	  * policy as system_count. For example, three rows with POLICY_ID 7 become one row (7, 3),
	  * which the main query joins on POLICY_ID.
	  */
	 private DerivedTable getDerivedCgMemberCount()
	    {
	    	//Derived table creation.					
			String systemCountColAlias = "system_count";
		
			// select Query for derived table.
			SelectQuery memberCountQuery =  new SelectQueryImpl(Table.getTable("ResourcePolicy"));
			memberCountQuery.addSelectColumn(Column.getColumn("ResourcePolicy", "POLICY_ID"));
			// The GROUP BY is taken from the select columns while they hold only POLICY_ID, so the
			// count column added afterwards stays out of the grouping.
			GroupByClause groupByClause1 = new GroupByClause(memberCountQuery.getSelectColumns());
			memberCountQuery.setGroupByClause(groupByClause1);
			
			Column systemCountCol = (new Column("ResourcePolicy", "RESOURCE_ID")).count();
			systemCountCol.setColumnAlias(systemCountColAlias);
			memberCountQuery.addSelectColumn(systemCountCol);
			
			//Derived table using above query.
			DerivedTable deviceDerivedTable = new DerivedTable("cgMemberCount", memberCountQuery);
			
			return deviceDerivedTable;		 	
	    }
}
