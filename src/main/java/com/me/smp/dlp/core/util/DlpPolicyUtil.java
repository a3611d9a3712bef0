/*
 * Manages DLP policies stored as a Policy row plus a DLPPolicyDetails row that links a corporate
 * boundary, a leak prevention setting and one or more data groups. It reads joined policy data,
 * creates or updates a policy together with its classification and customer links, and deletes
 * policies along with their per-customer JSON files and flagged collections before notifying the
 * de-associate listener. Lookup methods find the policies, collections and custom groups tied to a
 * boundary or a data group. These lookups share the invokedBy convention, where 0 means corporate
 * boundary and 1 means data group (classification). Most lookups log errors and return whatever
 * they collected instead of throwing.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.dlp.api.v1.service.DlpPolicyDeployService;
import com.me.smp.dlp.core.constants.DlpListenerConstants;
import com.me.smp.dlp.core.filehandling.DLPMetaDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no per-instance state, so instances are interchangeable; each method builds its own
 * queries and helper objects per call.
 */
public class DlpPolicyUtil
{
    /**
     * Named logger shared with the rest of the DLP code, so messages from this class land in the
     * same log.
     */
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    /**
     * Passed as the first format argument of every log message so entries can be traced back to
     * this class.
     */
    private static final String SOURCE_CLASS = DlpPolicyUtil.class.getName();

    /**
     * Builds the name by plain concatenation, e.g. resourceID 42 gives
     * "Default_DlpPolicy_CustomGroup_42"; a null ID yields the text "null" at the end.
     */
    public String getDefaultPolicyName (Long resourceID)
    {
    return "Default_DlpPolicy_CustomGroup_" + resourceID ;
    }

    /**
     * Looks up the resource's display name and substitutes it as the single argument of the
     * localized description message; lookup or message failures propagate to the caller.
     */
    public String getDefaultPolicyDescription (Long resourceID) throws Exception
    {
        String resourceName = ResourceDataProvider.getResourceName(resourceID);
        String dlpPolicyDescription = I18N.getMsg("smp.dlp.defaultpolicy.cg_description", new Object[]{resourceName});
        return  dlpPolicyDescription;
    }

    /**
     * All joins are inner joins, so a policy lacking a details row, boundary, leak prevention,
     * classification link or data group does not appear at all. A policy with several data groups
     * yields one Policy row but several DataGroup rows in the returned object. The IDs go into an
     * IN criterion, so the list must be non-null.
     */
    public DataObject getDlpPolicyDataFromDB(List<Long> policyIDs) throws DataAccessException{
        SelectQuery selectQuery =  new SelectQueryImpl(Table.getTable("Policy"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("Policy", "POLICY_ID"), policyIDs.toArray(), QueryConstants.IN));
        selectQuery.addJoin(new Join("Policy", "DLPPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"DLP_POLICY_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("DLPPolicyDetails", "CorporateBoundary", new String[]{"BOUNDARY_ID"}, new String[]{"BOUNDARY_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("DLPPolicyDetails", "DLPPolicyToClassificationRel", new String[]{"DLP_POLICY_ID"}, new String[]{"DLP_POLICY_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("DLPPolicyToClassificationRel", "DataGroup", new String[]{"DATAGROUP_ID"}, new String[]{"DATAGROUP_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("DLPPolicyDetails", "LeakPrevention", new String[]{"PREVENTION_ID"}, new String[]{"PREVENTION_ID"}, Join.INNER_JOIN));

        selectQuery.addSelectColumn(Column.getColumn("Policy", "*"));
        selectQuery.addSelectColumn(Column.getColumn("DLPPolicyDetails", "*"));
        selectQuery.addSelectColumn(Column.getColumn("CorporateBoundary", "*"));
        selectQuery.addSelectColumn(Column.getColumn("LeakPrevention", "*"));
        selectQuery.addSelectColumn(Column.getColumn("DataGroup", "*"));

        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Follows the chain collection to config data to policy and returns only the ID, meta file and
     * modified time columns of the matched policies. IDs below 1 short-circuit to null without
     * querying; a null ID fails on unboxing.
     */
    public DataObject getDlpPolicyMetaJSONData(Long collectionID) throws DataAccessException{
        if(collectionID < 1) {
            return null;
        }
        SelectQuery query =  new SelectQueryImpl(Table.getTable("Collection"));

        query.addJoin(new Join("Collection","CfgDataToCollection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection","CFGDataToPolicy",new String[]{"CONFIG_DATA_ID"},new String[]{"CONFIG_DATA_ID"},Join.INNER_JOIN));
        query.addJoin(new Join("CFGDataToPolicy","Policy",new String[]{"POLICY_ID"},new String[]{"POLICY_ID"},Join.INNER_JOIN));
        query.setCriteria(new Criteria(new Column("Collection","COLLECTION_ID"),collectionID,QueryConstants.EQUAL));
        query.addSelectColumn(new Column("Policy", "POLICY_ID"));
        query.addSelectColumn(new Column("Policy", "POLICY_META_FILE"));
        query.addSelectColumn(new Column("Policy", "MODIFIED_TIME"));

        return SyMUtil.getPersistence().get(query);
    }

    /**
     * Saves a policy from the request map and returns its ID, or 0 when an edit targets a policy
     * ID that is not found. On modify, the Policy and DLPPolicyDetails rows are updated in place,
     * then old classification and customer links are deleted and re-added. On create, all rows go
     * into one DataObject and are saved by a single add. isModify must be non-null because it is
     * unboxed. On any exception a failure event and one-line log are written and the exception is
     * rethrown.
     */
    public Long addUpdateDlpPolicyData (HashMap<String,Object> policyMap, Boolean isModify,Long customerID) throws Exception {
        String sourceMethod = "addUpdateDlpPolicyData";
        // Stays 0 until a save succeeds, which is what an invalid-edit return and the failure log
        // report when nothing was saved.
        Long policyID = 0L;
        Long resourceId = null;
        String loginName = "";
        String customGroupName = "";

        try {
            resourceId=(Long)policyMap.get("resourceID");
            loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            customGroupName=(String) policyMap.get("name");

            DataObject policyDO = DataAccess.constructDataObject();
            Row policyRow;
            String baseTable = "Policy";
            SMPPolicyDataProvider smpPolicyDataProvider = new SMPPolicyDataProvider();

            // The edit path reads the existing rows so only the listed DLP columns change and
            // other columns keep their stored values.
            if (isModify) { /** For Modify **/
                 /**Getting Policy DO**/
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTable));
                selectQuery.addJoin(new Join(baseTable, "DLPPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"DLP_POLICY_ID"}, Join.INNER_JOIN));
                selectQuery.addSelectColumn(new Column(baseTable, "*"));
                selectQuery.addSelectColumn(new Column("DLPPolicyDetails", "*"));
                // The lookup key is the map's "policyID" entry, not resourceID; the inner join
                // also requires an existing details row.
                Criteria criteria = new Criteria(new Column(baseTable,"POLICY_ID"), policyMap.get("policyID"),QueryConstants.EQUAL);
                selectQuery.setCriteria(criteria);

                DataObject policyDBDO = SyMUtil.getPersistence().get(selectQuery);

                // A missing policy is logged and returns 0 rather than throwing, so callers must
                // check for 0.
                if (policyDBDO == null || policyDBDO.isEmpty()){
                    LOGGER.log(Level.WARNING, "{0} {1} Invalid PolicyID. So can't be edited.", new Object[]{SOURCE_CLASS, sourceMethod});
                    return policyID;
                }
                policyRow =  policyDBDO.getRow(baseTable);
                // The true flag tells the shared policy helper this is an update of an existing
                // row.
                policyRow = smpPolicyDataProvider.setPolicyRow(policyRow, policyMap, true);
                policyDBDO.updateRow(policyRow);
                Row dlpPolicyRow = policyDBDO.getRow("DLPPolicyDetails");
                /**Update DLP Policy Details Row**/
                dlpPolicyRow.set("DLP_POLICY_ID",policyRow.get("POLICY_ID"));
                dlpPolicyRow.set("BOUNDARY_ID",policyMap.get("boundaryID"));
                dlpPolicyRow.set("PREVENTION_ID",policyMap.get("leakPreventionID"));
                dlpPolicyRow.set("AUTO_OVERRIDE",policyMap.get("autoOverride"));
                dlpPolicyRow.set("AUTO_CLASSIFY",policyMap.get("autoClassify"));
                dlpPolicyRow.set("MAIL_NOTIFY",policyMap.get("mailNotify"));
                dlpPolicyRow.set("PREVIEW_PANE_RESTRICTION",policyMap.get("previewPaneRestriction"));
                dlpPolicyRow.set("GUEST_BROWSER_RESTRICTION",policyMap.get("guestBrowserRestriction"));
                dlpPolicyRow.set("INCOGNITO_BROWSER_RESTRICTION",policyMap.get("incognitoBrowserRestriction"));
                dlpPolicyRow.set("CLIPBOARD_RESTRICTION",policyMap.get("clipboardRestriction"));
                dlpPolicyRow.set("PASSWORD_FILE_RESTRICTION",policyMap.get("passwordFileRestriction"));
                policyDBDO.updateRow(dlpPolicyRow);
                // The update persists both changed rows now; the classification and customer links
                // are handled separately below, so they are not part of this same save.
                policyDBDO = SyMUtil.getPersistence().update(policyDBDO);

                policyID= (Long) policyDBDO.getFirstRow(baseTable).get("POLICY_ID");

            } else { /** For Create  **/
                 /**Constructing Policy DO**/
                 policyRow= new Row(baseTable);
                 // The false flag marks a new row; its POLICY_ID is read below to key the
                 // dependent rows before anything is saved.
                 policyRow=smpPolicyDataProvider.setPolicyRow(policyRow, policyMap, false);
                 policyDO.addRow(policyRow);
                 // Add Policy data to DLPPolicyDetails Table.
                 Row dlpPolicyRow = new Row("DLPPolicyDetails");
                 // Uses the value held in the unsaved policy row, so the details row is linked to
                 // the same policy when the DataObject is added.
                 dlpPolicyRow.set("DLP_POLICY_ID",policyRow.get("POLICY_ID"));
                 dlpPolicyRow.set("BOUNDARY_ID",policyMap.get("boundaryID"));
                 dlpPolicyRow.set("PREVENTION_ID",policyMap.get("leakPreventionID"));
                 dlpPolicyRow.set("AUTO_OVERRIDE",policyMap.get("autoOverride"));
                 dlpPolicyRow.set("AUTO_CLASSIFY",policyMap.get("autoClassify"));
                 dlpPolicyRow.set("MAIL_NOTIFY",policyMap.get("mailNotify"));
                 dlpPolicyRow.set("PREVIEW_PANE_RESTRICTION",policyMap.get("previewPaneRestriction"));
                 dlpPolicyRow.set("GUEST_BROWSER_RESTRICTION",policyMap.get("guestBrowserRestriction"));
                 dlpPolicyRow.set("INCOGNITO_BROWSER_RESTRICTION",policyMap.get("incognitoBrowserRestriction"));
                 dlpPolicyRow.set("CLIPBOARD_RESTRICTION",policyMap.get("clipboardRestriction"));
                 dlpPolicyRow.set("PASSWORD_FILE_RESTRICTION",policyMap.get("passwordFileRestriction"));
                 policyDO.addRow(dlpPolicyRow);

            }

            // Existing links are removed first so the saved classification set replaces the old
            // one instead of being merged with it.
            if(isModify){
                /**Delete DLP Classification Details Associated with the policy Table**/
                new DlpCommonUtil().deleteRecord("DLPPolicyToClassificationRel", "DLP_POLICY_ID", policyRow.get("POLICY_ID"));
            }

            /**Constructing POLICY TO CLASSIFICATION REL DO**/
            ArrayList<Long> dataGroupIDs = (ArrayList<Long>)policyMap.get("classificationIDs");
            // The map must hold a non-null "classificationIDs" list; an empty list saves the
            // policy with no classification links, which the inner joins in getDlpPolicyDataFromDB
            // then hide.
            for (Long dataGroupID : dataGroupIDs) {
                Row row = new Row("DLPPolicyToClassificationRel");
                row.set("DLP_POLICY_ID", policyRow.get("POLICY_ID"));
                row.set("DATAGROUP_ID", dataGroupID);
                policyDO.addRow(row);
            }

            // Only the link between this policy and this customer is removed; links to other
            // customers are left untouched.
            if (isModify) {
                /**DELETING POLICY TO CUSTOMER REL**/
                Criteria criteria = new Criteria(new Column("PolicyToCustomerRel", "POLICY_ID"), policyMap.get("policyID"), QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(new Column("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
                DeleteQuery deleteQuery = new DeleteQueryImpl("PolicyToCustomerRel");
                deleteQuery.setCriteria(criteria);
                SyMUtil.getPersistence().delete(deleteQuery);
            }

            Row policyToCustomerRelROW= new Row("PolicyToCustomerRel");
            policyToCustomerRelROW.set("CUSTOMER_ID", customerID);
            // An edit uses the ID already read back after update, while a create uses the value
            // from the unsaved policy row so the link is saved together with it.
            policyToCustomerRelROW.set("POLICY_ID", (isModify ? policyID :  policyRow.get("POLICY_ID")));
            policyDO.addRow(policyToCustomerRelROW);

            /**SAVING POLICY DATA**/

            policyDO= SyMUtil.getPersistence().add(policyDO);
            // Only a create needs the ID read back from the saved Policy row; an edit keeps the ID
            // it already has.
            policyID= (isModify?  policyID :  (Long)policyDO.getRow(baseTable).get("POLICY_ID"));
        }
        catch(Exception e){
            // Event code 40003 marks a failed update and 40001 a failed creation. loginName and
            // the group name may still be empty if the failure happened before they were read.
            DCEventLogUtil.getInstance().addEvent(isModify?40003:40001,loginName, null,isModify ? "smp.dlp.eventlog.policy_update_fail":"smp.dlp.eventlog.policy_creation_fail", customGroupName, true);
            DlpOneLineLogUtil.policyLog(resourceId,customGroupName,policyID,isModify?"POLICY_MODIFICATION_FAILED":"POLICY_CREATION_FAILED");
            LOGGER.log(Level.WARNING, "{0} {1} Exception : ", new Object[]{SOURCE_CLASS, sourceMethod});
            throw e;
        }
        return policyID;
    }

    /**
     * Returns the status reported by the shared policy delete. File and collection cleanup run
     * only when that status is true, while the de-associate listener runs either way. Any
     * exception is logged as a delete failure and rethrown.
     */
    public Boolean deleteDlpPolicy(List<Long> policyIDs,Long customerID) throws Exception {
        boolean status=false;
        String loginName=null;
        String sourceMethod = "deleteDlpPolicy";

        List<Long> cgIDs = new ArrayList<Long>();
        HashMap<Long, List> policyCGMap = new HashMap<>();
        HashMap<Long, String> customGroupNameMap = new HashMap<>();
        ArrayList<Long> deleteCollectionIDs = new ArrayList<>();

        SMPPolicyDataProvider smpPolicyDataProvider = new SMPPolicyDataProvider();
        // Runs before the try block, so an error here propagates without the delete-failure event
        // or log.
        HashMap<Long, Boolean> collectionHashMap = smpPolicyDataProvider.getCollectionAssociatedToPolicy(policyIDs, true);
        try {
            DlpCGResourceUtil dlpCGResourceUtil = new DlpCGResourceUtil();
            loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            // Custom group links are read before the policies are deleted; the listener and the
            // failure log both rely on this map.
            policyCGMap=dlpCGResourceUtil.getCGIDsAssociatedToPolicies(policyIDs);

            // Flattens every policy's group list, so a group linked to two policies appears twice
            // in cgIDs.
            policyCGMap.values().forEach(item -> cgIDs.addAll(item));
            customGroupNameMap=dlpCGResourceUtil.getCGDetails(cgIDs);

            status=smpPolicyDataProvider.deletePolicy(policyIDs, customerID);

            // Only collections whose flag is true are queued for deletion; the others are kept.
            for (Map.Entry<Long, Boolean> entry : collectionHashMap.entrySet()) {
                if(entry.getValue()){
                    deleteCollectionIDs.add(entry.getKey());
                }
            }

            if (status) {
                for (Long policyID : policyIDs) {
                    // Each policy's JSON file path depends on both customer and policy, and the
                    // existence check means a missing file is skipped instead of failing the
                    // delete.
                    String policyFileNameComplete = new DLPMetaDataUtil().getJsonPathForDlpPolicy(customerID, policyID);
                    if (ApiFactoryProvider.getFileAccessAPI().isFileExists(policyFileNameComplete)) {
                        ApiFactoryProvider.getFileAccessAPI().deleteFile(policyFileNameComplete);
                    }
                }
                for (Long collnID : deleteCollectionIDs) {
                    // Passes "isDLPConfig" as the configType flag that deleteCollection sets to
                    // true in the request.
                    deleteCollection(collnID,"isDLPConfig");
                }
            }

            // Receives the policy to custom group map gathered before deletion, so groups can
            // still be told which policies they lost.
            new DlpPolicyDeployService().invokeDlpPolicyDeAssociateListener(policyCGMap, customerID, DlpListenerConstants.DLP_POLICY_DEASSOCIATE);
        } catch (Exception e) {
            // Event code 40005 records the failed delete with the names of all affected custom
            // groups.
            DCEventLogUtil.getInstance().addEvent(40005,loginName, null,"smp.dlp.eventlog.policy_delete_fail", customGroupNameMap.values(), true);
            DlpOneLineLogUtil.policyLog(customGroupNameMap,policyCGMap,"POLICY_DELETE_FAILED");
            LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
            throw e;
        }
        return status;
    }

    /**
     * Sends a request to the DLP metadata API with request code 6. The properties carry the
     * collection ID, the given configType key set to true, and the current login name. Exceptions
     * from the login lookup or the API propagate to the caller.
     */
    public void deleteCollection(Long collectionID, String configType) throws Exception {
        String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
        Properties collprops = new Properties();
        collprops.put("collectionId", collectionID);
        collprops.put(configType, true);
        collprops.put("userName", loginName);
        DLPApiFactoryProvider.getDLPMetaDataApi().handleRequest(6, collprops);
    }

    /**
     * Wraps a single boundary or data group ID in a list and delegates to the list version.
     */
    public List<Long> getPolicyIDsAssociated(Long moduleUniqueID, Integer invokedBy){
        List<Long> moduleUniqueIDs =new ArrayList<>();
        moduleUniqueIDs.add(moduleUniqueID);
        return getPolicyIDsAssociated(moduleUniqueIDs,invokedBy);
    }

    /**
     * Extends the shared policy to custom group query with a join and an IN filter chosen by
     * invokedBy. Any other invokedBy value adds neither join nor criteria, so the base query runs
     * unfiltered. Exceptions are logged and the IDs collected so far are returned, so failure
     * looks like an empty or partial result.
     */
    public List<Long> getPolicyIDsAssociated(List<Long> moduleUniqueIDs, Integer invokedBy){
        String sourceMethod = "getPolicyIDsAssociated";
        SelectQuery selectQuery;
        List<Long> policyIds = new ArrayList<>();
        try {
            selectQuery = new SMPPolicyDataProvider().getPolicyCustomGroupAssociationQuery();
            selectQuery.addJoin(new Join("Policy", "DLPPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"DLP_POLICY_ID"}, Join.INNER_JOIN));

            // 0 = invoked by corporate boundary, 1 = invoked by classification
            if (invokedBy == 0) {
                selectQuery.addJoin(new Join("DLPPolicyDetails", "CorporateBoundary", new String[]{"BOUNDARY_ID"}, new String[]{"BOUNDARY_ID"}, Join.INNER_JOIN));
                Criteria criteria = new Criteria(new Column("CorporateBoundary", "BOUNDARY_ID"), moduleUniqueIDs.toArray(), QueryConstants.IN);
                selectQuery.setCriteria(criteria);
            } else if (invokedBy == 1) {
                selectQuery.addJoin(new Join("DLPPolicyDetails", "DLPPolicyToClassificationRel", new String[]{"DLP_POLICY_ID"}, new String[]{"DLP_POLICY_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("DLPPolicyToClassificationRel", "DataGroup", new String[]{"DATAGROUP_ID"}, new String[]{"DATAGROUP_ID"}, Join.INNER_JOIN));
                Criteria criteria = new Criteria(new Column("DataGroup", "DATAGROUP_ID"), moduleUniqueIDs.toArray(), QueryConstants.IN);
                selectQuery.setCriteria(criteria);
            }
            selectQuery.addSelectColumn(new Column("DLPPolicyDetails", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator rowIterator = dataObject.getRows("DLPPolicyDetails");
                while (rowIterator.hasNext()) {
                    Row policyRow = (Row) rowIterator.next();
                    // Parsing via toString accepts whatever numeric type the column value arrives
                    // as and stores it as a Long.
                    policyIds.add(Long.parseLong(policyRow.get("DLP_POLICY_ID").toString()));
                }
            }
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
        }
        return policyIds;
    }

    /**
     * Uses the boundary or data group to custom group filter query with an equality criterion and
     * returns the COLLECTION_ID of each FilterToCollection row. For an invokedBy other than 0 or 1
     * the query stays null; the resulting exception is caught and logged, and an empty list is
     * returned.
     */
    public List<Long> getCollectionIDsAssociated(Long moduleUniqueID, Integer invokedBy){
        String sourceMethod = "getCollectionIDsAssociated";
        SelectQuery selectQuery = null;
        List<Long> collectionIDs = new ArrayList<>();

       try {
           if (invokedBy == 0) {
               selectQuery = new DlpCommonUtil().getCorpBoundToCGFilterQuery();
               Criteria criteria = new Criteria(new Column("CorporateBoundary", "BOUNDARY_ID"), moduleUniqueID,QueryConstants.EQUAL);
               selectQuery.setCriteria(criteria);
           } else if (invokedBy == 1) {
               selectQuery = new DlpCommonUtil().getDataGroupToCGFilterQuery();
               Criteria criteria = new Criteria(new Column("DataGroup", "DATAGROUP_ID"), moduleUniqueID,QueryConstants.EQUAL);
               selectQuery.setCriteria(criteria);
           }
            // Every column of FilterToCollection is selected so the DataObject exposes those rows
            // to the iterator below.
            selectQuery.addSelectColumn(new Column("FilterToCollection", "*"));
           DataObject collectionDO = SyMUtil.getPersistence().get(selectQuery);
           if (collectionDO != null && !collectionDO.isEmpty()) {
               Iterator rowIterator = collectionDO.getRows("FilterToCollection");
               while (rowIterator.hasNext()) {
                   Row collnRow = (Row) rowIterator.next();
                   collectionIDs.add(Long.parseLong(collnRow.get("COLLECTION_ID").toString()));
               }
           }
       }catch (Exception e) {
            LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
        }
        return collectionIDs;
    }

    /**
     * Returns one map with mixed key types: the strings "COLLECTION_ID" and "POLICY_ID" hold flat
     * ID lists, and each Long policy ID key holds that policy's custom group IDs. For example,
     * result rows (collection 7, policy 5, group 9) and (collection 7, policy 5, no group) give
     * COLLECTION_ID [7, 7], POLICY_ID [5, 5] and 5 mapped to [9]. Values are not de-duplicated,
     * and errors are logged with a partial map returned.
     */
    public HashMap<Object,List<Long>> getCollectionIDsAndPolicyIdsAndCgsAssociated(Integer invokedBy,Long... moduleUniqueIDs){
        String sourceMethod = "getCollectionIDsAndPolicyIdsAssociated";
        SelectQuery selectQuery = null;

       HashMap<Object,List<Long>> map=new HashMap<>();
       try {
           if (invokedBy == 0) {
               selectQuery = new DlpCommonUtil().getCorpBoundToCGFilterQuery();
               // The varargs array is passed directly as the IN value, so any number of boundary
               // IDs can be matched in one query.
               Criteria criteria = new Criteria(new Column("CorporateBoundary", "BOUNDARY_ID"), moduleUniqueIDs, QueryConstants.IN);
               selectQuery.setCriteria(criteria);
           } else if (invokedBy == 1) {
               selectQuery = new DlpCommonUtil().getDataGroupToCGFilterQuery();
               Criteria criteria = new Criteria(new Column("DataGroup", "DATAGROUP_ID"), moduleUniqueIDs, QueryConstants.IN);
               selectQuery.setCriteria(criteria);
           }
           selectQuery.addSelectColumn(new Column("FilterToCollection", "COLLECTION_ID"));
           selectQuery.addSelectColumn(new Column("Policy", "POLICY_ID"));
           selectQuery.addSelectColumn(new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"));

           // Reads rows through a data set, so values are accessed by column name rather than
           // through Row objects.
           DMDataSetWrapper dataSet =DMDataSetWrapper.executeQuery(selectQuery);
           // Collects collection IDs and policy IDs under fixed keys, and custom group IDs keyed by policy ID
           while (dataSet.next()) {
               map.computeIfAbsent("COLLECTION_ID", key -> new ArrayList<>()).add((Long) dataSet.getValue("COLLECTION_ID"));
               map.computeIfAbsent("POLICY_ID", key -> new ArrayList<>()).add((Long) dataSet.getValue("POLICY_ID"));
               // Rows with no custom group still contribute their collection and policy IDs, but
               // add no entry under the policy key.
               if(dataSet.getValue("GROUP_RESOURCE_ID")!=null){
                   map.computeIfAbsent((Long)dataSet.getValue("POLICY_ID"), key ->new ArrayList<>()).add((Long)dataSet.getValue("GROUP_RESOURCE_ID"));
               }
           }
       }catch (Exception e) {
            LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
        }
        return map;
    }

    /**
     * Joins the policy's custom group filter to the Resource table and returns the full Resource
     * rows of each custom group linked to the given policy; data access errors propagate.
     */
    public DataObject getCGDetailsAssociatedToPolicy(Long policyId) throws DataAccessException {
        SelectQuery selectQuery = new DlpCommonUtil().getDlpPolicyToCGFilterQuery();
        selectQuery.addJoin(new Join("FilterToCustomGroupRel", "Resource", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria policyIdCriteria = new Criteria(new Column("Policy", "POLICY_ID"), policyId, QueryConstants.EQUAL);
        selectQuery.setCriteria(policyIdCriteria);
        selectQuery.addSelectColumn(new Column("Resource", "*"));
        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Reads DLPPolicyDetails directly through DataAccess and returns one BOUNDARY_ID per matching
     * details row. Policies sharing a boundary produce repeated IDs. A data access error is logged
     * and yields an empty list.
     */
    public List<Long> getCorpBoundaryIDs(List<Long> policyIDs){
        String sourceMethod = "getCorpBoundaryID";
        Criteria criteria = new Criteria(Column.getColumn("DLPPolicyDetails","DLP_POLICY_ID"),policyIDs.toArray(),QueryConstants.IN);
        DataObject dataObject = null;
        List<Long> coupBoundaryIds = new ArrayList<>();
        try {
            dataObject=DataAccess.get("DLPPolicyDetails",criteria);
            if(!dataObject.isEmpty()) {
                Iterator policyItr = dataObject.getRows("DLPPolicyDetails");
                while (policyItr.hasNext()) {
                    Row row = (Row) policyItr.next();
                    coupBoundaryIds.add((Long)row.get("BOUNDARY_ID"));
                }
            }

        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "class : {0},  method : {1} :: {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
        }
        return coupBoundaryIds;
    }

}
