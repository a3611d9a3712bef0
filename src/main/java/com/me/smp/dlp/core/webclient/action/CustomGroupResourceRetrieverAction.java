/*
 * Builds the resource-list query for any view that uses this action, since the view name is never
 * checked. A non-null customGroupId first triggers a group-access check for the login. It then
 * adds each resource's ResourcePolicy status (aliased STATUS) and remarks, joins DLPPolicyDetails,
 * restricts rows to the group's resources and sorts by resource name. In every case it then adds
 * installation status, full name and OS columns, wraps the query for supported managed computers
 * and sets an OS_PLATFORM criterion. Every failure is rethrown, so the parent never receives a
 * half-built query.
 */
package com.me.smp.dlp.core.webclient.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.api.v1.service.SMPResourceService;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.common.util.SMPLogUtil;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.util.DlpCommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomGroupResourceRetrieverAction extends DCViewRetrieverAction
{
	private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
	/**
	 * This is used as the first placeholder argument in the log message.
	 */
	private String sourceClass = CustomGroupResourceRetrieverAction.class.getName();
	
	
	@Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
    {
		String customGroupIdStr = viewCtx.getRequest().getParameter("customGroupId");
		// Built before the try block but applied only at the end, after the query has been
		// wrapped.
		Criteria criteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), DlpConstants.DLP_SUPPORTED_PLATFORM, 8);
		try{
			// Only null is checked: an empty string reaches parseLong, throws, and is logged and
			// wrapped by the generic handler.
			if(customGroupIdStr != null){
				Long customGroupID = Long.parseLong(customGroupIdStr);
				SMPResourceService smpResourceService = new SMPResourceService();
				smpResourceService.isCGAccessible(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(), customGroupID, "EndpointDLP", true);
				selectQuery.addJoin(new Join("Resource","ResourcePolicy",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
				Column statusColumn = new Column("ResourcePolicy", "STATUS_ID");
				statusColumn.setColumnAlias("STATUS");
				selectQuery.addSelectColumn(statusColumn);
				selectQuery.addSelectColumn(Column.getColumn("ResourcePolicy", "REMARKS"));
        		selectQuery.addJoin(new Join("ResourcePolicy","DLPPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"DLP_POLICY_ID"},2));
				// The query is reassigned, so the sort added next goes onto the group-restricted
				// query.
				selectQuery = new DlpCommonUtil().getAssociatedCustomGroupResourcesSQ(selectQuery, customGroupID);
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("Resource", "NAME"),true));
			}
			// This join gives the readable STATUS_NAME for ManagedComputer.INSTALLATION_STATUS,
			// whether or not a group was given.
			selectQuery.addJoin(new Join("ManagedComputer","ConfigStatusDefn", new String[]{"INSTALLATION_STATUS"}, new String[]{"STATUS_ID"},2));
			selectQuery.addSelectColumn(Column.getColumn("ConfigStatusDefn", "STATUS_NAME","ConfigStatusDefn.STATUS_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FULL_NAME","ManagedComputer.FULL_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_VERSION","Computer.OS_VERSION"));
			selectQuery.addSelectColumn(Column.getColumn("Computer", "SERVICE_PACK","Computer.SERVICE_PACK"));
			
			selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery, DlpConstants.DLP_SUPPORTED_PLATFORM);
			selectQuery.setCriteria(criteria);
		}catch(DCAPIException e){
			// Only the error message is carried over; the DCAPIException itself is not attached as
			// the cause.
			throw new RuntimeException(e.getErrorMsg());
		}catch(Exception ex){
    		SMPLogUtil.addLog(LOGGER, Level.SEVERE ,"{0} : setCriteria : Exception occurred while setting criteria for View : {1}" ,  new Object[]{sourceClass, viewCtx.getUniqueId()}, ex);
    		// The exception is logged with the view id, then wrapped as the cause so the view
    		// request fails.
    		throw new RuntimeException(ex);
		}
		super.setCriteria(selectQuery, viewCtx);
    }
}
