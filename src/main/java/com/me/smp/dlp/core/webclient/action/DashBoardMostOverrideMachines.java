/*
 * Overrides query fetching for the MostOverrideMachines view. It counts ResFileAudit rows per
 * resource reached from EventFiles and keeps only ManagedComputer rows with MANAGED_STATUS 61.
 * Rows are grouped by resource id and name, sorted by the count in descending order and cut to a
 * range, then wrapped for supported managed computers. A selected filterValueId is looked up to
 * get a numeric span that bounds EVENT_TIME back from now, and the choice is saved against the
 * user's dashboard card. setSortColumn adds the same count ordering again when the parent's
 * sorting leaves none.
 */
package com.me.smp.dlp.core.webclient.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.api.utils.SMPDashboardUtil;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.common.util.SMPLogUtil;
import com.me.smp.dlp.core.constants.DlpConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

//This class is to display the top 5 most overridden machines within the selected time filter
public class DashBoardMostOverrideMachines extends DCViewRetrieverAction {

	private static Logger logger = Logger.getLogger("DataLossPreventionLogger");
	private String sourceClass = DashBoardMostOverrideMachines.class.getName();

	@Override
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext)
			throws Exception {
		// The parent's query is fetched first and extended in place; for any other view it is
		// returned unchanged.
		SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewContext);
		HttpServletRequest request = viewContext.getRequest();
		String viewName = viewContext.getUniqueId();
		String filterValueString = request.getParameter("filterValueId");
		Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
		// The current time is read once, so the lower bound is fixed relative to this request.
		long currTime = SyMUtil.getCurrentTimeInMillis();
		Criteria eventTimeCriteria = null;

		try {

			if (viewName.equalsIgnoreCase("MostOverrideMachines")) {

				Criteria joinCriteria = new Criteria(
						Column.getColumn("EventFiles", "FILE_AUDIT_ID"),
						Column.getColumn("ResFileAudit", "FILE_AUDIT_ID"),
						0);

				if (filterValueString != null && !filterValueString.isEmpty()) {
					// VALUE_NAME of the chosen filter row is parsed as a number and subtracted
					// from now. For example, currTime 1000000000000 and VALUE_NAME "500000000"
					// give fromTime 999500000000. A non-numeric id or name throws before any join
					// is added, so the caller gets the parent's query with no additions.
					Long fromTime = currTime - Long.parseLong(getSetFilterValue(viewName, Long.parseLong(filterValueString), customerID));
					// The time bound goes into the EventFiles-to-ResFileAudit join condition, so
					// it limits which audit rows are joined and counted.
					eventTimeCriteria = new Criteria(
							Column.getColumn("ResFileAudit", "EVENT_TIME"),
							fromTime, 5);
				}

				// Without a filter parameter no time bound is added, and all audit rows are
				// counted.
				if (eventTimeCriteria != null) {
					joinCriteria = joinCriteria.and(eventTimeCriteria);
				}

				selectQuery.addJoin(new Join("EventFiles", "ResFileAudit",
						joinCriteria, 2));

				selectQuery.addJoin(new Join("ResFileAudit", "Resource",
						new String[] { "RESOURCE_ID" },
						new String[] { "RESOURCE_ID" }, 2));

				joinCriteria = new Criteria(
						Column.getColumn("Resource", "RESOURCE_ID"),
						Column.getColumn("ManagedComputer", "RESOURCE_ID"),
						0);

				joinCriteria = joinCriteria.and(new Criteria(Column.getColumn(
						"ManagedComputer", "MANAGED_STATUS"), Integer
						.valueOf(61), 0));

				selectQuery.addJoin(new Join("Resource", "ManagedComputer",
						joinCriteria, 2));

				// Counting FILE_AUDIT_ID per group gives the number of audit events for each
				// resource.
				Column overrideCount = new Column("ResFileAudit",
						"FILE_AUDIT_ID").count();
				Column resourceID = new Column("Resource", "RESOURCE_ID");

				resourceID.setColumnAlias("Resource.RESOURCE_ID");

				Column resourceName = new Column("Resource", "NAME");

				resourceName.setColumnAlias("Resource.NAME");

				selectQuery.addSelectColumn(overrideCount);
				selectQuery.addSelectColumn(resourceID);
				selectQuery.addSelectColumn(resourceName);

				// The alias is set on the same column object that was already added; setSortColumn
				// rebuilds an equal count column under this alias.
				overrideCount.setColumnAlias("OverrideCount");

				List colList = new ArrayList();
				colList.add(resourceID);
				colList.add(resourceName);

				// The grouping uses exactly the two non-aggregated select columns, resource id and
				// name.
				GroupByClause groupBy = new GroupByClause(colList);

				selectQuery.setGroupByClause(groupBy);

				selectQuery.setRange(new Range(0, 5));
				selectQuery.addSortColumn(new SortColumn(overrideCount, false));

				selectQuery = SecurityComputerQueryProvider
						.getSecurityManagedComputerQuery(selectQuery,
								DlpConstants.DLP_SUPPORTED_PLATFORM);
			}

		} catch (Exception exception) {
			SMPLogUtil
					.addLog(
							logger,
							Level.SEVERE,
							"{0} : setCriteria : Exception occurred while setting criteria for View : {1}",
							new Object[] { sourceClass, viewName }, exception);
		}
		// On an exception the query is returned as far as it was built, and the error is only
		// logged.
		return selectQuery;
	}

	@Override
	public void setSortColumn(SelectQuery query, ViewContext viewCtx)
			throws Exception {
		super.setSortColumn(query, viewCtx);
		String viewName = viewCtx.getUniqueId();
		List<SortColumn> sortCols = query.getSortColumns();
		// The fallback applies only when the parent set no sort column, so a sort the user chose
		// is kept.
		if (sortCols.isEmpty() && viewName.equals("MostOverrideMachines")) {
			Column overrideCount = new Column("ResFileAudit", "FILE_AUDIT_ID").count();
			overrideCount.setColumnAlias("OverrideCount");
			query.addSortColumn(new SortColumn(overrideCount,false));
		} 

	}
	
	/**
	 * Reads the SecurityPatchCardFilterValues row with the given VALUE_ID and saves the selection
	 * for the current login on the dlp-home dashboard card. It returns that row's VALUE_NAME,
	 * which the caller parses as a number. Exceptions pass to the caller's handler.
	 */
	private String getSetFilterValue(String viewName, Long filterValueID, Long customerID) throws Exception {
		Long loginId = DMUserHandler.getLoginId();
		Criteria filterCriteria = new Criteria(
			Column.getColumn("SecurityPatchCardFilterValues", "VALUE_ID"),
			filterValueID, 0);

		DataObject filterDO = DataAccess.get("SecurityPatchCardFilterValues", filterCriteria);
		Row filterRow = filterDO.getFirstRow("SecurityPatchCardFilterValues");
		
		String filterValueName = (String)filterRow.get("VALUE_NAME");
		Long filterID = (Long)filterRow.get("FILTER_ID");

		Properties properties = new Properties();
		properties.put("viewName", viewName);
		properties.put("dashboardName", "dlp-home");
		properties.put("filterId", filterID);
		properties.put("filterValueId", filterValueID);
		// updating the filter value
		SMPDashboardUtil.updateCardFilterUser(customerID,loginId,properties);

		return filterValueName;
	}
}
