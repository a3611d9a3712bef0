/*
 * Shapes the query for the DlpScanSystems computer list. It keeps managed computers on the
 * supported platforms, left-joins the derived DLP managed computer table to expose its resource ID
 * as POLICY_ASSOCIATION, and applies optional association and custom group filters taken from
 * request parameters. The query is then wrapped by SecurityComputerQueryProvider, the criteria are
 * set on the returned query, and a resource ID sort is appended. Other view IDs get no criteria
 * from this method, only the sort. DCAPIException and NumberFormatException abort the view; other
 * exceptions are logged and the superclass still runs.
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
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.api.v1.service.SMPResourceService;
import com.me.smp.common.dataprovider.ResourceDataProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.common.util.SMPResourceUtil;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpWebClientConstants;
import com.me.smp.dlp.core.util.DlpWebClientUtil;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DlpScanSystemsTRAction extends DCViewRetrieverAction  {
	
	private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

	public DlpScanSystemsTRAction()
	  {
	  }

	@Override
      public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
	  {
	      try{
	    	  String viewName = viewCtx.getUniqueId();
	    	  HttpServletRequest request = viewCtx.getRequest();
	    	  Criteria criteria=null;
	    	  Long loginId=ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
	    	  if(viewName.equals("DlpScanSystems")){
	    		  criteria =  new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"), 61, QueryConstants.EQUAL);
	    		  criteria =  criteria.and(new Criteria(Column.getColumn("Computer","OS_PLATFORM"), DlpConstants.DLP_SUPPORTED_PLATFORM, QueryConstants.IN));

	    		  DlpWebClientUtil dlpWebClientUtil = new DlpWebClientUtil();
	    		  DerivedTable dlpManagedCompTable = dlpWebClientUtil.getDlpManagedComputers();
	    		  selectQuery.addJoin(new Join (Table.getTable("ManagedComputer"), dlpManagedCompTable, new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.LEFT_JOIN));
	    		  Column policyIDColumn = new Column("DlpManagedCompTable", "RESOURCE_ID");
	    		  policyIDColumn.setColumnAlias("POLICY_ASSOCIATION");
	    		  selectQuery.addSelectColumn(policyIDColumn);
	    		  
	    		  // A missing parameter or the value all yields null, so neither association
	    		  // branch applies; any other value must parse as an integer, or Integer.valueOf
	    		  // throws NumberFormatException, which is logged and rethrown below.
	    		  Integer criteriaValue = (request.getParameter("policyCompAssociationFilter")!=null && !request.getParameter("policyCompAssociationFilter").equals("all")) ? Integer.valueOf(request.getParameter("policyCompAssociationFilter")):null;
	    	      // A computer is associated when the left-joined managed computer row exists
	    	      if(criteriaValue==DlpWebClientConstants.ASSOCIATED) {
	    	    	  criteria =  criteria.and(new Criteria(Column.getColumn("DlpManagedCompTable", "RESOURCE_ID"), null, QueryConstants.NOT_EQUAL));
	    	      }
	    	      else if(criteriaValue==DlpWebClientConstants.UNASSOCIATED) {
	    	    	  // An unmatched left join leaves the derived resource ID null, so this
	    	    	  // equality test against null keeps computers that have no association.
	    	    	  criteria =  criteria.and(new Criteria(Column.getColumn("DlpManagedCompTable", "RESOURCE_ID"),null,QueryConstants.EQUAL));
	    	      }
	    	      
	    	      String cgValue=request.getParameter("cgID");
	    	      // An empty or missing cgID leaves the list unrestricted by group.
	    	      if(cgValue!=null && !cgValue.isEmpty()) {
	    	    	  Long customGroupID=Long.parseLong(cgValue);
	    	    	  // The access check runs before the group's computers are fetched; if it or
	    	    	  // the lookups below raise DCAPIException, the handler rethrows it as a
	    	    	  // RuntimeException carrying only its message, and the superclass call is
	    	    	  // skipped.
	    	    	  new SMPResourceService().isCGAccessible(loginId, customGroupID,"EndpointDLP",true);
	    	    	  Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
	    	    	  int cgCategoryID = ResourceDataProvider.getCGCategoryID(customGroupID, customerID);
	    	    	  // Computers are limited to the group's members on the supported platforms,
	    	    	  // matched against Resource.RESOURCE_ID with IN.
	    	    	  List <Long> resources=new SMPResourceUtil().getComputersForCG(customGroupID, cgCategoryID, Arrays.asList(DlpConstants.DLP_SUPPORTED_PLATFORM), customerID);
	    	    	  criteria = criteria.and(new Criteria(new Column("Resource","RESOURCE_ID"), resources.toArray(), QueryConstants.IN));
	    	      }
	    	      
	    		  // The query is reassigned to the wrapper's result, and the criteria built above
	    		  // are set on that result afterwards.
	    		  selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery, DlpConstants.DLP_SUPPORTED_PLATFORM);
	    	  }
	    	  if(criteria != null){
	    		  selectQuery.setCriteria(criteria);
	    	  }
	    	  // The ascending resource ID sort is appended for every view ID, whether or not
	    	  // criteria were built, giving rows a stable order.
	    	  selectQuery.addSortColumn(new SortColumn("Resource","RESOURCE_ID",true));
	      }
	      catch(DCAPIException e){
	    	  throw new RuntimeException(e.getErrorMsg());
	      }
	      catch(NumberFormatException ex){
	          LOGGER.log(Level.WARNING,"DlpScanSystemsTRAction : setCriteria : Invalid numeric request parameter for View:",ex);
	          throw ex;
	      }
	      catch(Exception ex){
	          LOGGER.log(Level.WARNING,"DlpScanSystemsTRAction : setCriteria : Exception occurred while setting criteria for View:",ex);
	      }
	      super.setCriteria(selectQuery, viewCtx);
	  }
}
