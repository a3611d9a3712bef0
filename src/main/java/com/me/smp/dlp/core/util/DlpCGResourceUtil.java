/*
 * Answers custom-group questions for data loss prevention (DLP) policies: which groups a user may
 * pick, which groups and member resources are tied to DLP policy filters, and whether a user's
 * scope covers the groups behind given data groups. Most methods build a SelectQuery, often
 * starting from a base query supplied by DlpCommonUtil or SMPPolicyDataProvider, then run it
 * through the persistence layer (DataObject rows) or RelationalAPI (DataSet over a pooled
 * connection). Several listings pass the query through RBCAQueryProvider with the login id before
 * running it, so their results depend on the user's role-based scope. The class holds no state
 * apart from its logger, and its methods can be called in any order.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.me.dc.customgroup.core.SoMDynamicCustomGroupUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.api.v1.service.SMPResourceService;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.constants.SMPCoreConstants;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.dlp.core.constants.DlpConstants;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpCGResourceUtil 
{
    private static Logger logger = Logger.getLogger("DataLossPreventionLogger");

    /**
     * Wraps the DLP policy-to-group filter query as a derived table named DerivedAssociateCGTable
     * that exposes FilterToCustomGroupRel.GROUP_RESOURCE_ID. The alias must stay in step with the
     * column reference used in getCustomGroupForUser, or that criterion would point at an unknown
     * table.
     */
    private static  DerivedTable getDerivedAssociateTable()
    {
        SelectQuery selectQuery =  new DlpCommonUtil().getDlpPolicyToCGFilterQuery();
        Column resoruseIDColumn = new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID");
        selectQuery.addSelectColumn(resoruseIDColumn);
        DerivedTable deviceDerivedTable = new DerivedTable("DerivedAssociateCGTable", selectQuery);
        return deviceDerivedTable;
    }

    /**
     * Lists custom groups for the picker as maps holding customGroupID and customGroupName, sorted
     * by name and limited to the start/limit range. dynamicCgComputableCheck then adds
     * isTargetComputable to each map.
     */
    public List getCustomGroupForUser(String searchText, Long loginId, Integer start, Integer limit, Integer fetchCG,boolean includeTechCgShare, boolean isForView) throws Exception{
        List cgroGroupBeanList = new ArrayList();
        List<Long> customGroupIds = new ArrayList();
        SelectQuery selectQuery = new SelectQueryImpl(new Table("Resource"));
        Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(1), 0);
        Join join = new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"},	new String[]{"RESOURCE_ID"}, 2);
        selectQuery.addJoin(join);
        // The base categories are 1, 5 and 2. A user holding the All_Managed_Computer role also
        // gets categories 10 and 11.
        List<Integer> supportedCGCategory = new ArrayList(){{add(Integer.valueOf(1));add(Integer.valueOf(5));add(Integer.valueOf(2));}};
        if(SoMUserHandler.isUserInRole(loginId, "All_Managed_Computer")){
            supportedCGCategory.add(Integer.valueOf(10));
            supportedCGCategory.add(Integer.valueOf(11));
        } 
        criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), supportedCGCategory.toArray(), 8));    
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        if (customerID != null && customerID > 0) {
            // The membership-type criterion over 5, 6 and 7 is added only when the customer has no
            // AD_CG_DEPLOYED parameter. Once that parameter holds any value, this filter is
            // dropped.
            String status = CustomerParamsHandler.getInstance().getParameterValue("AD_CG_DEPLOYED", customerID);
            if (status == null) {
                ArrayList<Integer> memTypes = new ArrayList(Arrays.asList(new Integer[] { Integer.valueOf(5), Integer.valueOf(6), Integer.valueOf(7) }));
                Criteria adCgCriteria = new Criteria(Column.getColumn("CustomGroup", "MEMBERSHIP_TYPE"), memTypes.toArray(), 9);
                criteria = criteria != null ? criteria.and(adCgCriteria) : adCgCriteria;
            } 
        }
        // In this mode, CustomGroup is joined to the derived table of groups that appear in DLP
        // policy filters. Only rows whose derived GROUP_RESOURCE_ID is compared against null pass
        // the criterion.
        if(fetchCG == DlpConstants.DLP_UNASSOCIATED_CG){
            DerivedTable derivedTable = getDerivedAssociateTable();
            selectQuery.addJoin(new Join(Table.getTable("CustomGroup"), derivedTable, new String[] { "RESOURCE_ID" }, new String[] { "GROUP_RESOURCE_ID" }, 1));
            criteria = criteria.and(new Criteria(new Column("DerivedAssociateCGTable", "GROUP_RESOURCE_ID"), null, 0) );

        }
        // An empty or null search text adds no name filter. Any other text is matched against
        // Resource.NAME with the last flag set to false.
        if(searchText != null && !searchText.equalsIgnoreCase("")){
        	 criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"), searchText, 12, false));
        }
        selectQuery.setCriteria(criteria);	
        selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));	
        selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID" , "CUSTOMGROUP.RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));	
        SortColumn sortCol = new SortColumn(Column.getColumn("Resource", "NAME"), true);
        selectQuery.addSortColumn(sortCol);
        // The range is fixed before the scope step, so paging applies to whatever query
        // RBCAQueryProvider returns for this login and share flag.
        selectQuery.setRange(new Range(start, limit));	
        selectQuery = RBCAQueryProvider.getRBCGQueryUsingCG(selectQuery,loginId,includeTechCgShare);
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        // No matching rows yields an empty list, but it still passes through the computability
        // check with an empty id list.
        if(!dataObject.isEmpty()){
        Iterator iterator = dataObject.getRows("Resource");
        while(iterator.hasNext()) {
            Row resourceRow = (Row) iterator.next();  
            HashMap map = new HashMap();
            Long resourceId = (Long) resourceRow.get("RESOURCE_ID");	
            map.put("customGroupID", resourceId);
            map.put("customGroupName", resourceRow.get("NAME"));	
            cgroGroupBeanList.add(map);
            customGroupIds.add(resourceId);	
        }
        }
        return dynamicCgComputableCheck(customGroupIds,cgroGroupBeanList);	
    }

    /**
     * Looks up each group id in the map returned by SoMDynamicCustomGroupUtil and stores that
     * value under isTargetComputable in the caller's maps, changing them in place. A group missing
     * from the returned map gets null.
     */
    public List<HashMap> dynamicCgComputableCheck(List<Long> customGroupIDs , List<HashMap> cgGroupBeanList) throws Exception{
        Map nonVisibleCgs = SoMDynamicCustomGroupUtil.checkDynamicCGContainsNonVisibleCriteria(customGroupIDs);
        for(HashMap cgBeanMap:cgGroupBeanList){	
            cgBeanMap.put("isTargetComputable", nonVisibleCgs.get(cgBeanMap.get("customGroupID")));	
        }	
        return cgGroupBeanList;	
    }

    /**
     * Returns one single-entry map per distinct member resource (resource id to name) of groups
     * linked to DLP policies through FilterToCustomGroupRel. A null group id applies no criterion,
     * so members of every such group are returned.
     */
    public List<Map<Long, String>> getResourcesDetailsForCG(Long customGroupID) throws SQLException
    {
        List<Map<Long, String>> resourceList = new ArrayList<Map<Long, String>>();

        SMPPolicyDataProvider smpPolicyDataProvider = new SMPPolicyDataProvider();
        SelectQuery selectQuery = smpPolicyDataProvider.getPolicyCustomGroupAssociationQuery();
        selectQuery.addJoin(new Join("Policy", "DLPPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"DLP_POLICY_ID"}, 2));
        selectQuery.addJoin(new Join("FilterToCustomGroupRel", "CustomGroupMemberRel",
                new String[]{"GROUP_RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"},2));
        selectQuery.addJoin(new Join("CustomGroupMemberRel", "Resource",
                new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"},2));
        if (customGroupID != null) {
            selectQuery.setCriteria(new Criteria(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupID, 0));
        }
        Column name = new Column("Resource", "NAME");
        Column resourceID = new Column("Resource", "RESOURCE_ID");
        selectQuery.addSelectColumn(name);
        selectQuery.addSelectColumn(resourceID);
        selectQuery.setDistinct(true);

        RelationalAPI relapi = RelationalAPI.getInstance();
        // The connection and data set are closed by try-with-resources. A
        // QueryConstructionException is only logged and yields the rows gathered so far, while a
        // SQLException reaches the caller.
        try (Connection conn = relapi.getConnection(); DataSet dataSet = relapi.executeQuery(selectQuery, conn);) {
            if (dataSet != null) {
                while (dataSet.next())
                {
                    Map<Long, String> map = new HashMap<Long, String>();
                    map.put((Long) dataSet.getValue("RESOURCE_ID"), (String) dataSet.getValue("NAME"));
                    resourceList.add(map);
                }
            }
        } catch(QueryConstructionException e) {
            logger.log(Level.SEVERE, "Caught exception while getting resource details for given set of custom group", e);
        }
        return resourceList;
    }

    /**
     * Returns true when at least one FilterToCustomGroupRel row of the DLP policy filter query
     * references the given group. Only existence is checked, so one row or many give the same
     * answer.
     */
    public boolean isDlpManagedCG(Long customGroupID) throws DataAccessException {

        SelectQuery selectQuery =  new DlpCommonUtil().getDlpPolicyToCGFilterQuery();
        selectQuery.setCriteria(new Criteria(new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupID, 0));
        selectQuery.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "*"));

        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        Iterator iterator = dataObject.getRows("FilterToCustomGroupRel");
        return iterator.hasNext();
    }

    /**
     * Decides whether a user may act on the given data groups. Admins pass at once, and so do
     * users holding both an SMP module admin role and the All_Managed_Computer role. Everyone else
     * must have every custom group of the DLP policies linked to those data groups inside their
     * EndpointDLP group scope.
     */
    public boolean validateScopeForUser(Long loginID, List<Long> dataGroupIDs, Boolean isAdmin) throws SQLException, QueryConstructionException {
        if(isAdmin){
            return true;
        }

        SMPResourceService smpResourceService = new SMPResourceService();
        ArrayList<String> smpAdminRoleList = new ArrayList(SMPCoreConstants.SMP_MODULE_ADMINS.values());
        boolean isScopedAdmin = smpResourceService.isUserInRoleList(loginID, smpAdminRoleList);
        boolean isAllScope = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
        if(isScopedAdmin && isAllScope){
            return true;
        }

        List<Long> policyIDs = new DlpPolicyUtil().getPolicyIDsAssociated(dataGroupIDs, 1);
        List<Long> customGroupIds = new ArrayList<>();
        HashMap<Long, List> policyCGMap = getCGIDsAssociatedToPolicies(policyIDs);
        // Group ids from all policies are merged into one list, so a group shared by two policies
        // appears twice. removeAll drops every copy of an in-scope id.
        policyCGMap.values().forEach(item -> customGroupIds.addAll(item));
        if(!customGroupIds.isEmpty()) {
            // Example: policy groups [10, 20] and scope [10] leave [20], so the result is false.
            // With scope [10, 20] the list empties and the result is true. When the policies have
            // no groups at all, the result is true.
            ArrayList<Long> scopeResIdList = (ArrayList<Long>) smpResourceService.getLoginIdBasedCGList(loginID,"EndpointDLP");
            customGroupIds.removeAll(scopeResIdList);
            if(customGroupIds.isEmpty()){
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Counts the custom groups tied through FilterToCustomGroupRel to ResourcePolicy rows for the
     * given resource, within the current user's role-based scope. The result is 0 when no row
     * comes back, when the count is null, or when a SQL or query-construction error is logged.
     */
    public Long getCustomGroupCount(Long resourceId) throws Exception {

        Long cgCount = 0l;
        Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();     

        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        // The join condition carries both the link between Resource and ResourcePolicy and the
        // filter on the requested resource id. Rows for other resources never enter the join.
        Criteria crit = new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"), resourceId, 0)
                .and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("ResourcePolicy", "RESOURCE_ID"), 0));

        query.addJoin(new Join("Resource", "ResourcePolicy", crit, 2));
        query = new DlpCommonUtil().getAssociatedCustomGroupResourcesSQ(query,null);

        query.addSelectColumn(new Column("ResourcePolicy", "RESOURCE_ID"));
        Column cgCountColumn = new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID").count();
        query.addSelectColumn(cgCountColumn);

        query=RBCAQueryProvider.getRBCGQueryUsingCG(query,userId);
        // Grouping by ResourcePolicy.RESOURCE_ID yields at most one row for the single requested
        // resource, so reading only the first row is enough.
        List list = new ArrayList();
        list.add(new Column("ResourcePolicy", "RESOURCE_ID"));
        GroupByClause groupBy = new GroupByClause(list);
        query.setGroupByClause(groupBy);

        RelationalAPI relationalAPI = null;
        Connection conn = null;
        DataSet ds = null;
        try{
            relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query,conn);
            if(ds.next()){
                // Reads the value at index 2 of the first row and parses its text form into a
                // Long.
                if(ds.getValue(2)!=null)
                    cgCount = Long.parseLong(ds.getValue(2).toString());
            }
        }catch(SQLException e){
            logger.log(Level.SEVERE,"getCustomGroupCount : SQLException : ",e);
        }catch(QueryConstructionException e){
            logger.log(Level.SEVERE,"getCustomGroupCount : QueryConstructionException : ",e);
        }finally{
            // Cleanup errors are logged and not rethrown, so they never replace the count already
            // computed.
            try{
                if(ds != null){
                    ds.close();
                    ds= null;
                }
                if(!conn.isClosed()){
                    conn.close();
                    conn=null;
                }
            }catch(Exception e){
                logger.log(Level.SEVERE,"getCustomGroupCount : Exception when closing streams : ",e);
            }
        }
        return cgCount;
    }


    /**
     * Maps each DLP policy id to the list of custom group ids in its filters. Only policies in
     * policyIDs with type DataLossPrevention, IS_DELETED false and STATUS 1 or 2 are included.
     */
    public HashMap<Long, List> getCGIDsAssociatedToPolicies(List<Long> policyIDs) throws SQLException, QueryConstructionException{
        HashMap<Long, List> policyCGMap = new HashMap<>();
        SMPPolicyDataProvider smpPolicyDataProvider = new SMPPolicyDataProvider();
        SelectQuery selectQuery = smpPolicyDataProvider.getPolicyCustomGroupAssociationQuery();
        Criteria criteria = new Criteria(new Column("Policy", "POLICY_ID"), policyIDs.toArray(), 8);
        criteria = criteria.and(new Criteria(new Column("Policy", "POLICY_TYPE"), "DataLossPrevention", 0));
        criteria = criteria.and(new Criteria(new Column("Policy", "IS_DELETED"), false , 0));
        criteria = criteria.and(new Criteria(new Column("Policy", "STATUS"), new int[]{1,2} , 8));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Policy", "POLICY_ID"));
        RelationalAPI relapi = RelationalAPI.getInstance();
        try (Connection conn = relapi.getConnection(); DataSet dataSet = relapi.executeQuery(selectQuery, conn);) {
            // Each row adds one group to its policy's list. Example: rows (P1, G1), (P1, G2), (P2,
            // G1) give {P1: [G1, G2], P2: [G1]}. Duplicate rows would repeat a group in the list.
            while (dataSet.next()) {
                Long policyID = (Long) dataSet.getValue("POLICY_ID");
                Long cgID = (Long) dataSet.getValue("GROUP_RESOURCE_ID");
                if (policyCGMap.containsKey(policyID)) {
                    List<Long> cgIDs = policyCGMap.get(policyID);
                    cgIDs.add(cgID);
                    policyCGMap.put(policyID, cgIDs);
                } else {
                    List<Long> cgIDs = new ArrayList();
                    cgIDs.add(cgID);
                    policyCGMap.put(policyID, cgIDs);
                }
            }
        } catch (QueryConstructionException | SQLException e) {
            logger.log(Level.SEVERE, "class : DlpCGResourceUtil , method : getCGIDsAssociatedToPolicies ::", e);
            throw e;
        }
        return policyCGMap;
    }
    /**
     * Returns a map of resource id to Resource.NAME for the given ids. A null or empty persistence
     * result gives an empty map, and ids with no Resource row are simply absent.
     */
    public HashMap getCGDetails(List<Long> cgIDs) throws DataAccessException
    {
        HashMap cgMap = new HashMap();
        Column resIdCol = Column.getColumn("Resource", "RESOURCE_ID");
        Criteria cri = new Criteria(resIdCol, cgIDs.toArray(), 8);
        DataObject resultDO = SyMUtil.getPersistence().get("Resource", cri);
        if (resultDO != null && !resultDO.isEmpty()) {
            for (Iterator itr = resultDO.getRows("Resource"); itr.hasNext(); ) {
                Row row = (Row)itr.next();
                cgMap.put(row.get("RESOURCE_ID"), row.get("NAME"));
            }
        }
        return cgMap;
    }
    /**
     * Collects the DLP policy ids whose filter groups contain the given resource as a member. A
     * null resource id applies no criterion, so it returns policies for every member.
     */
    public List getPolicyIDsAssociatedToComputerID(Long resourceID) {
        List<Long> policyIDs = new ArrayList();

        SelectQuery selectQuery = getPolicyIDsAssociatedToResourceSQ();
        if (resourceID != null) {
            selectQuery.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), resourceID, 0));
        }
        DataObject dataObject = null;
        try {
            dataObject = SyMUtil.getPersistence().get(selectQuery);
            // An empty result is logged at INFO and returns an empty list. A DataAccessException
            // is logged and also returns an empty list instead of propagating.
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("DLPPolicyDetails");
                while (iterator.hasNext()) {
                    Row row = (Row)iterator.next();
                    // The id is converted through its string form, so it does not depend on the
                    // stored value's Java type.
                    policyIDs.add(Long.valueOf(Long.parseLong(row.get("DLP_POLICY_ID").toString())));
                }
            } else {
                logger.log(Level.INFO, "Exception caught in DlpCGResourceUtil.getPolicyIDsAssociatedToComputerID : DataObject ie Empty");
            }
        } catch (com.adventnet.persistence.DataAccessException e) {
            logger.log(Level.SEVERE, "Exception caught in DlpCGResourceUtil.getPolicyIDsAssociatedToComputerID : ", e);
        }
        return policyIDs;
    }
    /**
     * Counts the data groups whose filters reference the given custom group, after
     * RBCAQueryProvider applies the login's scope. The aggregate is aliased COUNT so it can be
     * read by name, and a null count leaves the result at 0.
     */
    public int getDataGroupCountForCG(Long cgResourceID, Long loginID) throws Exception
    {
        int dataGroupCount = 0;

        HashMap<String, Object> result = null;
        SelectQuery selectQuery = new DlpCommonUtil().getDataGroupToCGFilterQuery();
        Connection conn = null;
        DataSet dataSet = null;
        try {
            Criteria criteria=new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), cgResourceID, 0);
            selectQuery.setCriteria(criteria);

            Column column=Column.getColumn("DataGroup", "DATAGROUP_ID").count();
            column.setColumnAlias("COUNT");
            selectQuery.addSelectColumn(column);
            selectQuery = RBCAQueryProvider.getRBCGQueryUsingCG(selectQuery, loginID);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, conn);
            if (dataSet.next()) {
                Object count = dataSet.getValue("COUNT");
                if (count != null) {
                    dataGroupCount = (int) count;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception caught in DlpCGResourceUtil.getDataGroupCountForCG : ", e);
            throw new Exception(e);
        } finally {
            // The data set is closed before the connection. A failure while closing is only
            // logged, so it never hides the result or the original exception.
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, " Exception in closing connection :: {2}", new Object[]{ex});
            }
        }
        return dataGroupCount;
    }
    /**
     * Builds the shared policy-to-member query: DLP policy details, filter-to-group links and
     * group members, with all columns of those three tables selected. Selecting them lets
     * getPolicyIDsAssociatedToComputerID read DLPPolicyDetails rows from the DataObject.
     */
    private SelectQuery getPolicyIDsAssociatedToResourceSQ() {
        SMPPolicyDataProvider smpPolicyDataProvider = new SMPPolicyDataProvider();
        SelectQuery selectQuery = smpPolicyDataProvider.getPolicyCustomGroupAssociationQuery();
        selectQuery.addJoin(new Join("Policy", "DLPPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"DLP_POLICY_ID"}, 2));
        selectQuery.addJoin(new Join("FilterToCustomGroupRel", "CustomGroupMemberRel", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("DLPPolicyDetails", "*"));
        selectQuery.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "*"));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "*"));
        return selectQuery;
    }
}
