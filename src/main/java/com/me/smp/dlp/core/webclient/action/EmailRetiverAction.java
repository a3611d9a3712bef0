/*
 * Builds the query for an email DLP event list. Resources are joined to managed computers and
 * passed through SecurityComputerQueryProvider for the supported platforms. Email records are then
 * joined to their event files, business overrides and justifications to add the override comment
 * and justification value columns. Rows are limited to the current customer and, when no sort
 * exists, sorted by email sent time with the newest first. Any exception is logged and swallowed,
 * and the superclass always receives the query.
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
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.dlp.core.constants.DlpConstants;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EmailRetiverAction extends DCViewRetrieverAction  {

	private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

	public EmailRetiverAction() {
	}

	@Override
      public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
	      try {
	    	  String viewName = viewCtx.getUniqueId();
	    	  selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"},
	    			  new String[]{"RESOURCE_ID"}, 2));
	    	  // selectQuery is reassigned here, so the joins after this line are added to the
	    	  // query the provider returns.
	    	  selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery, DlpConstants.DLP_SUPPORTED_PLATFORM);
	    	  selectQuery.addJoin(new Join("EmailDLP", "EventFiles", new String[]{"EMAIL_DETAIL_ID"},
	    			  new String[]{"EMAIL_DETAIL_ID"}, 2));
	    	  selectQuery.addJoin(new Join("EventFiles", "ResBusinessOverride", new String[]{"FILE_ID"},
	    			  new String[]{"FILE_ID"}, 1));
	    	  selectQuery.addJoin(new Join("ResBusinessOverride", "DLPJustification", new String[]{"JUSTICATION_ID"},
	    			  new String[]{"JUSTICATION_ID"}, 1));
	    	  selectQuery.addSelectColumn(Column.getColumn("ResBusinessOverride", "OVERRIDE_COMMENT"));
	    	  selectQuery.addSelectColumn(Column.getColumn("DLPJustification", "JUSTICATION_VALUE"));
	    	  Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
	    	  // The criteria set here hold only the customer restriction; no view ID check is
	    	  // made, so every view using this action gets the same query shape.
	    	  Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"),
	    			  customerID,
	    			  QueryConstants.EQUAL);
	    	  selectQuery.setCriteria(criteria);
	    	  List sortColumns = selectQuery.getSortColumns();
	    	  if (sortColumns.size() < 1) {
	    		  selectQuery.addSortColumn(new SortColumn("EmailDLP", "EMAIL_SENT_TIME", false));
	    		  LOGGER.log(Level.INFO, "EmailRetiverAction : setCriteria :: SortColumn added manually for the viewName: {0}", viewName);
	    	  }
	      } catch (Exception ex) {
	    	  LOGGER.log(Level.WARNING, "EndpointActivityReportAction : setCriteria : Exception occurred while setting criteria for View:", ex);
	      }
	      // Reached even after a swallowed exception, so the superclass may get a query with only
	      // some of the joins above.
	      super.setCriteria(selectQuery, viewCtx);
	  }

}
