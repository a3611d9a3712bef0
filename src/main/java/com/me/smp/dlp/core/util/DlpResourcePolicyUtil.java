/*
 * Keeps the records that tie a computer to a data loss prevention policy. These are the
 * ResourcePolicy rows, each holding a status, a remark and an applied time, plus the per-resource
 * detail tables for settings, leak actions, classification rules and boundary entries. Status
 * writes come in two shapes: one resource across many policies, or many resources under one
 * policy. Custom group change events are turned into the second shape plus deletions. The detail
 * tables are filled by methods that only add rows, and deleteDetailResPolicy clears the same
 * eleven tables, so calling it first removes what an earlier add left for that resource. Read
 * methods return joined DataObjects, and invokeResourcePolicyUpdate hands a status change to an
 * asynchronous scheduler task instead of writing it directly.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.util.SMPResourceUtil;
import com.me.smp.dlp.api.v1.model.DlpPolicyBean;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.tasks.DlpPolicyStatusUpdator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-instance state. Every method works only through its arguments, the shared
 * persistence and the static loggers, so any instance behaves like any other.
 */
public class DlpResourcePolicyUtil {

    /**
     * General logger used by almost every method for warnings and for exceptions that are caught.
     */
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    /**
     * Separate logger, used only when the per-resource status method meets a policy ID that is not
     * of the DataLossPrevention type.
     */
    private static final Logger QUEUE_LOGGER = Logger.getLogger("DlpQueueLogger");
    /**
     * Fully qualified class name, put into log messages so entries can be traced back to this
     * class.
     */
    private static final String SOURCE_CLASS = DlpResourcePolicyUtil.class.getName();

    /**
     * Add or Update RESOURCEPOLICY Table for a resource
     *
     * @param resourceID
     * @param policyIDs
     * @param status
     * @param remarks
     * @throws Exception
     */
    public void addOrUpdateResourceAssociatedToPolicy(Long resourceID, List<Long> policyIDs, Integer status, Long appliedTime, String remarks) throws Exception {
        // One persistence handle is fetched once and reused for every policy in the loop.
        Persistence persistence = SyMUtil.getPersistence();
        // Each policy is read and written on its own. An exception thrown for a later policy
        // leaves the writes for earlier policies in place, and an empty list does nothing.
        for (Long policyID : policyIDs) {
            // Yields null when no Policy row has this ID. Both a missing row and a type other than
            // DataLossPrevention go to the queue log and are skipped.
            Object policyType = DBUtil.getValueFromDB("Policy", "POLICY_ID", policyID, "POLICY_TYPE");
            if (policyType != null && policyType.toString().equalsIgnoreCase("DataLossPrevention")) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourcePolicy"));
                // The inner join on ManagedComputer, filtered by MANAGED_STATUS against 61, means
                // an existing row is found only while the computer meets that status. Otherwise
                // control falls into the insert branch.
                selectQuery.addJoin(new Join("ResourcePolicy", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"), resourceID, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), policyID, 0));
                selectQuery.addSelectColumn(Column.getColumn("ResourcePolicy", "*"));
                selectQuery.setCriteria(criteria);
                DataObject dataObject = persistence.get(selectQuery);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Row row = dataObject.getFirstRow("ResourcePolicy");
                    // Both APPLIED_TIME and STATUS_ID are read through toString, so the existing
                    // row must have both columns non-null for this parse to succeed.
                    Long lastUpdatedTime = Long.parseLong(row.get("APPLIED_TIME").toString());
                    Integer lastStatus = Integer.parseInt(row.get("STATUS_ID").toString());
                    // The strict comparison only lets newer reports through. A stored time of 1000
                    // with status 3 and an incoming appliedTime of 2000 is overwritten. An
                    // incoming 1000 or 900 leaves the row untouched, and a stored status of 6 is
                    // never overwritten.
                    if (lastUpdatedTime < appliedTime && lastStatus != 6) {
                        row.set("APPLIED_TIME", appliedTime);
                        row.set("STATUS_ID", status);
                        row.set("REMARKS", remarks);
                        dataObject.updateRow(row);
                    }
                } else {
                    // No qualifying row was found, so a fresh DataObject gets a complete new row
                    // carrying all five columns.
                    dataObject = persistence.constructDataObject();
                    Row resPolicyRow = new Row("ResourcePolicy");
                    resPolicyRow.set("RESOURCE_ID", resourceID);
                    resPolicyRow.set("POLICY_ID", policyID);
                    resPolicyRow.set("STATUS_ID", status);
                    resPolicyRow.set("REMARKS", remarks);
                    resPolicyRow.set("APPLIED_TIME", appliedTime);
                    dataObject.addRow(resPolicyRow);
                }
                // A single update call writes whichever change the branch above made to the
                // DataObject, whether an updated row or an added row.
                persistence.update(dataObject);
            } else {
                QUEUE_LOGGER.log(Level.SEVERE, "DlpResourcePolicyUtil::addOrUpdateResourceAssociatedToPolicy: DLP policy ID not found");
            }
        }
    }

    /**
     * Bulk Update or Add ResourcePolicy
     *
     * @param resourceIDs
     * @param policyID
     * @param status
     * @param remarks
     * @throws Exception
     */
    public void addOrUpdateResourceAssociatedToPolicy(List<Long> resourceIDs, Long policyID, Integer status, Long appliedTime, String remarks) throws Exception {
        // Used only as a prefix in this method's log messages.
        String sourceMethod = "addOrUpdateResourceAssociatedToPolicy";
        Persistence persistence = SyMUtil.getPersistence();
        DataObject dataObject = null;
        // The policy type is read before the null checks below. A policy with no Policy row gives
        // null and ends in the invalid-type warning.
        Object policyTypeValue = DBUtil.getValueFromDB("Policy", "POLICY_ID", policyID, "POLICY_TYPE");
        String policyType = policyTypeValue != null ? policyTypeValue.toString() : null;
        try {
            if (policyType != null && policyType.equalsIgnoreCase("DataLossPrevention")) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourcePolicy"));
                Criteria criteria = null;
                Criteria policyCriteria = null;

                // Nothing is written for a missing policy or an empty resource list, and the
                // method returns before touching ResourcePolicy.
                if (resourceIDs == null || resourceIDs.isEmpty() || policyID == null) {
                    LOGGER.log(Level.WARNING, "{0} :: empty resIds or policy ids, hence not updating ResourcePolicy", new Object[]{sourceMethod});
                    return;
                }
                policyCriteria = new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), policyID, 0);
                // Together with the policy criterion, this criterion plus the APPLIED_TIME
                // criterion (operator 5) picks out the rows for these resources that should be
                // kept as they are.
                criteria = new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"), resourceIDs.toArray(), 8);
                criteria = criteria.and(policyCriteria);
                criteria = criteria.and(new Criteria(Column.getColumn("ResourcePolicy", "APPLIED_TIME"), appliedTime, 5));
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(Column.getColumn("ResourcePolicy", "RESOURCE_ID"));
                DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
                // Each kept resource is removed from the caller's own list. The list must be
                // modifiable and is shorter when the method returns. A list that rejects removal
                // fails here and lands in the catch below, with nothing written.
                while (ds.next()) {
                    resourceIDs.remove((Long) ds.getValue("RESOURCE_ID"));
                }
                // Example: IDs [1, 2, 3] where only resource 2 passed the time filter leave [1,
                // 3]. Their old rows for this policy are deleted here and then inserted again with
                // the new status, time and remarks.
                criteria = new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"), resourceIDs.toArray(), 8);
                criteria = criteria.and(policyCriteria);
                DeleteQuery deleteQuery = new DeleteQueryImpl("ResourcePolicy");
                deleteQuery.setCriteria(criteria);
                persistence.delete(deleteQuery);
                // add rows in chunks of 5000
                int start = 0;
                // start stays 0 because each written batch is then removed from the front of the
                // list. With 12000 distinct IDs the loop writes 5000, then 5000, then 2000 rows
                // and stops when the list is empty.
                int batchSize = 5000;
                while (!resourceIDs.isEmpty()) {
                    int end = Math.min(batchSize, resourceIDs.size());
                    List<Long> subList = resourceIDs.subList(start, end);

                    dataObject = DataAccess.constructDataObject();
                    for (Long res : subList) {
                        Row resPolicyRow = new Row("ResourcePolicy");
                        resPolicyRow.set("RESOURCE_ID", res);
                        resPolicyRow.set("POLICY_ID", policyID);
                        resPolicyRow.set("STATUS_ID", status);
                        resPolicyRow.set("REMARKS", remarks);
                        resPolicyRow.set("APPLIED_TIME", appliedTime);
                        dataObject.addRow(resPolicyRow);
                    }
                    // Each batch is its own add call. A failure in a later batch leaves the
                    // earlier batches and the delete above in place.
                    persistence.add(dataObject);
                    resourceIDs.removeAll(subList);
                }
            } else {
                // A missing or non-DLP policy only produces a warning. The caller gets no
                // exception and cannot tell that nothing was written.
                LOGGER.log(Level.WARNING, "{0} :: Invalid Policy type for EndpointDLP", new Object[]{sourceMethod});
            }
        } catch (Exception exception) {
            // Every failure in the select, delete or add steps is logged and swallowed, so callers
            // must not rely on an exception to detect a failed write.
            LOGGER.log(Level.SEVERE, "{0} :: Exception while updating ResourcePolicy :: {1}", new Object[]{sourceMethod, exception});
        }
    }

    /**
     * Update policy status when Associated CG is modified or added
     *
     * @param policyID
     * @param cgProperties
     * @throws DataAccessException
     */
    public void updatePolicyStatusWhenCGModified(Long policyID, Properties cgProperties) throws DataAccessException {
        // Defaults to now. A modifiedTime property replaces it, so every row written below carries
        // the same time.
        long currentTime = System.currentTimeMillis();
        if (cgProperties.get("modifiedTime") != null) {
            currentTime = Long.parseLong(cgProperties.get("modifiedTime").toString());
        }
        Long[] resource = null;
        List<Long> resourceList = null;
        // These three properties are required. A missing key throws NullPointerException from
        // toString before any database work, and it is not caught here.
        Long customGroupID = Long.parseLong(cgProperties.get("customGroupID").toString());
        Long customerID = Long.parseLong(cgProperties.get("customerID").toString());
        Integer cgCategoryID = Integer.parseInt(cgProperties.get("cgCategoryID").toString());

        // equals(true) compares against Boolean.TRUE. A value stored as the string "true" does not
        // trigger this branch.
        if (cgProperties.containsKey("newResourceAdded") && cgProperties.get("newResourceAdded").equals(true)) {
            resourceList = getResourcesToAdd(cgProperties);
            try {
                // Status 12 is written with the newly added device remark. getResourcesToAdd
                // returns an empty list when the property is absent, and the bulk method then
                // returns early without writing.
                addOrUpdateResourceAssociatedToPolicy(resourceList, policyID, 12, currentTime, I18N.getMsg("smp.dlp.policystatus.newlyaddeddevice"));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception caught in {0} updatePolicyStatusWhenCGModified : {1}", new Object[]{SOURCE_CLASS, e});
            }
        }

        // For category 2 the policy's rows are rebuilt completely. Every DLP ResourcePolicy row of
        // this policy is deleted, with no resource filter because the resource list is null, and
        // then the group's current computers are inserted.
        if (cgCategoryID == 2) {
            ArrayList policyIDs = new ArrayList();
            policyIDs.add(policyID);
            // A DataAccessException from this delete is not caught, so it ends the method before
            // the rebuild and before the removal step below.
            this.deleteExistingResourcePolicies(null, policyIDs);
            try {
                // Only computers of the platforms in DLP_SUPPORTED_PLATFORM are taken, so members
                // on other platforms get no row.
                List<Long> computerList = new SMPResourceUtil().getComputersForCG(customGroupID, cgCategoryID, Arrays.asList(DlpConstants.DLP_SUPPORTED_PLATFORM), customerID);
                addOrUpdateResourceAssociatedToPolicy(computerList, policyID, 12, currentTime, I18N.getMsg("smp.dlp.policystatus.cgmodified"));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception caught in {0} updatePolicyStatusWhenDynCGModified : {1}", new Object[]{SOURCE_CLASS, e});
            }
        }
        // Removal runs last, after the additions and the rebuild. A resource listed both as added
        // and as removed ends up without a row for this policy.
        if (cgProperties.containsKey("resourcesRemoved") && cgProperties.get("resourcesRemoved").equals(true)) {
            ArrayList policyIDs = new ArrayList();
            policyIDs.add(policyID);
            resourceList = getResourcesToDelete(cgProperties);
            this.deleteExistingResourcePolicies(resourceList, policyIDs);
        }
    }

    /**
     * Expects the property removedResourcesLongList to hold a JSONArray object. Absence gives an
     * empty list. A value of another type, or an entry that cannot be read as a long, is logged
     * and returns the IDs collected before the failure.
     */
    public List<Long> getResourcesToDelete(Properties props) {
        List<Long> deletedResources = new ArrayList<Long>();
        try {
            if (props.containsKey("removedResourcesLongList")) {
                JSONArray jsonArray = (JSONArray) props.get("removedResourcesLongList");
                for (int index = 0; index < jsonArray.length(); index++) {
                    deletedResources.add(jsonArray.getLong(index));
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in DCMCGListenerDataProcessor - get resources to delete", e);
        }
        return deletedResources;
    }

    /**
     * Mirrors getResourcesToDelete for newlyAddedResourcesLongList. An empty result makes the bulk
     * status method return without writing.
     */
    private List<Long> getResourcesToAdd(Properties props) {
        List<Long> addedResources = new ArrayList<Long>();
        try {
            if (props.containsKey("newlyAddedResourcesLongList")) {
                JSONArray jsonArray = (JSONArray) props.get("newlyAddedResourcesLongList");
                for (int index = 0; index < jsonArray.length(); index++) {
                    addedResources.add(jsonArray.getLong(index));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getResourcesToAdd - get resources to add", e);
        }
        return addedResources;
    }

    /**
     * To Delete ResourcePolicy
     *
     * @param resourceIDs
     * @param policyIDs
     * @throws DataAccessException
     */
    public void deleteExistingResourcePolicies(List resourceIDs, List policyIDs) throws DataAccessException {
        // Defaults the policy ID comparison to operator 8, the same operator applied to the
        // resource ID array.
        deleteExistingResourcePolicies(resourceIDs, policyIDs, 8);
    }

    /**
     * To delete ResourcePolicy
     *
     * @param resourceIDs
     * @param policyIDs
     * @param policyOperation
     * @throws DataAccessException
     */
    public void deleteExistingResourcePolicies(List resourceIDs, List policyIDs, int policyOperation) throws DataAccessException {

        // The delete is joined to Policy and filtered to the DataLossPrevention type, so IDs of
        // other policy types passed in leave their rows alone.
        DeleteQuery deleteQuery = new DeleteQueryImpl("ResourcePolicy");
        try {
            deleteQuery.addJoin(new Join("ResourcePolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "DataLossPrevention", 0);
            // A null list adds no filter on that column. With both lists null, every DLP
            // ResourcePolicy row is deleted. An empty, non-null list still adds a filter, built
            // from an empty array.
            if (resourceIDs != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"), resourceIDs.toArray(), 8));
            }
            if (policyIDs != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), policyIDs.toArray(), policyOperation));
            }
            deleteQuery.setCriteria(criteria);
            SyMUtil.getPersistence().delete(deleteQuery);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "{0} : deleteExistingResourcePolicies, Exception :: {1}", new Object[]{SOURCE_CLASS, exception});
            // The exception is logged and then rethrown unchanged. Only DataAccessException can
            // escape as a checked exception here, which matches the throws clause.
            throw exception;
        }
    }

    /**
     * Updates DLP resource policy status to failed when it has stayed in
     * status 3 for more than 90 mins
     * @throws Exception 
     */
    public void updatePolicyStatusFailedByTime() throws Exception {
        // 90 × 60000 is 5,400,000 ms. At a current time of 10,000,000 the cutoff is 4,600,000, and
        // APPLIED_TIME is compared with that cutoff.
        Long cutoffTime = SyMUtil.getCurrentTime() - (90 * 60000l);
        UpdateQuery updateQuery = new UpdateQueryImpl("ResourcePolicy");

        updateQuery.addJoin(new Join("ResourcePolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));

        // Only rows in status 3 that meet the APPLIED_TIME condition (operator 7) and belong to
        // DLP policies are moved to status 7.
        Criteria criteria = new Criteria(Column.getColumn("ResourcePolicy", "STATUS_ID"), 3, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ResourcePolicy", "APPLIED_TIME"), cutoffTime, 7));
        criteria = criteria.and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "DataLossPrevention", 0));
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("STATUS_ID", 7);
        // The failed remark is resolved once, while the query is built. A failure in I18N.getMsg
        // escapes through the declared Exception before any update runs.
        updateQuery.setUpdateColumn("REMARKS", I18N.getMsg("smp.dlp.policystatus.failed"));

        try {
            // A DataAccessException from the update is only logged as a warning and does not reach
            // the caller.
            SyMUtil.getPersistence().update(updateQuery);
        } catch (DataAccessException ex) {
            LOGGER.log(Level.WARNING, "Exception while updating policy status in DlpConfUtil updatePolicyStatusFailedByTime, Exception ::", ex);
        }
    }

    /**
     * Delete Detailed Resource specific policy
     *
     * @param resourceID
     * @throws Exception
     */
    public void deleteDetailResPolicy(Long resourceID) throws Exception {
        // Deletes a resource's rows from all eleven detail tables, in this order. The first
        // failure stops the remaining deletes and is rethrown, and deletes already done are not
        // undone here.
        try {
            DlpCommonUtil dlpCommonUtil = new DlpCommonUtil();
            // The settings table is keyed by SETTING_RESOURCE_ID rather than RESOURCE_ID, matching
            // the column addOrUpdatePolicySetting writes.
            dlpCommonUtil.deleteRecord("ResDeploymentPolicySetting", "SETTING_RESOURCE_ID", resourceID);
            dlpCommonUtil.deleteRecord("ResPolicyToFileExtensionRel", "RESOURCE_ID", resourceID);
            dlpCommonUtil.deleteRecord("ResLeakPrevention", "RESOURCE_ID", resourceID);
            dlpCommonUtil.deleteRecord("ResPolicyToClassificationRel", "RESOURCE_ID", resourceID);
            dlpCommonUtil.deleteRecord("ResCorporateEmailClient", "RESOURCE_ID", resourceID); //DLP Boundary tables - Start
            dlpCommonUtil.deleteRecord("ResPolicyToEmailDomainRel", "RESOURCE_ID", resourceID);
            dlpCommonUtil.deleteRecord("ResPolicyToProductsRel", "RESOURCE_ID", resourceID);
            dlpCommonUtil.deleteRecord("ResPolicyToPrinterRel", "RESOURCE_ID", resourceID);
            dlpCommonUtil.deleteRecord("ResPolicyToBrowserRel", "RESOURCE_ID", resourceID);
            dlpCommonUtil.deleteRecord("ResPolicyToDeviceRel", "RESOURCE_ID", resourceID);
            dlpCommonUtil.deleteRecord("ResPolicyToWebDomainRel", "RESOURCE_ID", resourceID);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception caught in deleteDetailResPolicy : ", ex);
            throw ex;
        }
    }

    /**
     * ResDeploymentPolicySetting Table add
     *
     * @param resourceID
     * @param policySettingJO
     * @throws DataAccessException
     */
    public void addOrUpdatePolicySetting(Long resourceID, JSONObject policySettingJO) throws DataAccessException {
        // Builds exactly one settings row and passes it to persistence.add. Any settings row
        // already stored for the resource is not replaced here.
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.constructDataObject();

            Row deploymentPolicySetting = new Row("ResDeploymentPolicySetting");
            deploymentPolicySetting.set("SETTING_RESOURCE_ID", resourceID);
            // overRideIfFalsePositive and autoClassifyBoundaryData are read with getBoolean, so
            // they are required. A missing key raises JSONException, which is logged and rethrown
            // with nothing written.
            if (policySettingJO.getBoolean("overRideIfFalsePositive")) {
                deploymentPolicySetting.set("AUTO_OVERRIDE", DlpConstants.ENABLE);
            } else {
                deploymentPolicySetting.set("AUTO_OVERRIDE", DlpConstants.DISABLE);
            }
            if (policySettingJO.getBoolean("autoClassifyBoundaryData")) {
                deploymentPolicySetting.set("AUTO_CLASSIFY", DlpConstants.ENABLE);
            } else {
                deploymentPolicySetting.set("AUTO_CLASSIFY", DlpConstants.DISABLE);
            }
            // The five flags from here on are optional and default to DISABLE. Example:
            // {"overRideIfFalsePositive":true,"autoClassifyBoundaryData":false} gives
            // AUTO_OVERRIDE ENABLE, AUTO_CLASSIFY DISABLE and all five restrictions DISABLE.
            deploymentPolicySetting.set("PREVIEW_PANE_RESTRICTION", (policySettingJO.has("blockPreviewPane") && policySettingJO.getBoolean("blockPreviewPane")) ? DlpConstants.ENABLE : DlpConstants.DISABLE);
            deploymentPolicySetting.set("GUEST_BROWSER_RESTRICTION", (policySettingJO.has("blockGuestBrowser") && policySettingJO.getBoolean("blockGuestBrowser")) ? DlpConstants.ENABLE : DlpConstants.DISABLE);
            deploymentPolicySetting.set("INCOGNITO_BROWSER_RESTRICTION", (policySettingJO.has("blockIncognitoBrowser") && policySettingJO.getBoolean("blockIncognitoBrowser")) ? DlpConstants.ENABLE : DlpConstants.DISABLE);
            deploymentPolicySetting.set("CLIPBOARD_RESTRICTION", (policySettingJO.has("enableClipboardRestriction") && policySettingJO.getBoolean("enableClipboardRestriction")) ? DlpConstants.ENABLE : DlpConstants.DISABLE);
            deploymentPolicySetting.set("PASSWORD_FILE_RESTRICTION", (policySettingJO.has("autoClassifyPasswordFiles") && policySettingJO.getBoolean("autoClassifyPasswordFiles")) ? DlpConstants.ENABLE : DlpConstants.DISABLE);
            dataObject.addRow(deploymentPolicySetting);
            persistence.add(dataObject);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception caught in addOrUpdatePolicySetting : ", ex);
            throw ex;
        }
    }

    /**
     * ResPolicyToFileExtensionRel Table add
     *
     * @param resourceID
     * @param policyToFileExtnRelJOArray
     * @throws DataAccessException
     * @throws JSONException
     */
    public void addOrUpdatePolicyToFileExtnRel(Long resourceID, JSONArray policyToFileExtnRelJOArray) throws DataAccessException, JSONException {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.constructDataObject();
            // All extension rows go into one DataObject and one add. Any entry without extensionID
            // aborts the loop before the add, so none of the rows are written.
            for (int i = 0; i < policyToFileExtnRelJOArray.length(); i++) {
                JSONObject fileExtnJSON = policyToFileExtnRelJOArray.getJSONObject(i);
                Long fileExtnID = fileExtnJSON.getLong("extensionID");
                Row policyToFileExtnRelRow = new Row("ResPolicyToFileExtensionRel");
                policyToFileExtnRelRow.set("RESOURCE_ID", resourceID);
                policyToFileExtnRelRow.set("EXTENSION_ID", fileExtnID);
                dataObject.addRow(policyToFileExtnRelRow);
            }
            persistence.add(dataObject);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception caught in addOrUpdatePolicyToFileExtnRel : ", ex);
            throw ex;
        }
    }

    /**
     * ResLeakPrevention Table add
     *
     * @param resourceID
     * @param dlpLeakPreventionJSON
     * @throws DataAccessException
     * @throws JSONException
     */
    public void addOrUpdateLeakPreventionOfResource(Long resourceID, JSONObject dlpLeakPreventionJSON) throws DataAccessException, JSONException {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.constructDataObject();
            Row leakPreventionResourceRow = new Row("ResLeakPrevention");
            leakPreventionResourceRow.set("RESOURCE_ID", resourceID);
            // All six action values are required longs read with getLong. One missing key means
            // the row is never added.
            leakPreventionResourceRow.set("FILE_UPLOAD_ACTION", dlpLeakPreventionJSON.getLong("webUpload"));
            leakPreventionResourceRow.set("FILE_ACCESS_ACTION", dlpLeakPreventionJSON.getLong("fileAccess"));
            leakPreventionResourceRow.set("USB_ACTION", dlpLeakPreventionJSON.getLong("usbTransfer"));
            leakPreventionResourceRow.set("PRINT_ACTION", dlpLeakPreventionJSON.getLong("filePrint"));
            leakPreventionResourceRow.set("SCREEN_CAPTURE_ACTION", dlpLeakPreventionJSON.getLong("screenCapture"));
            leakPreventionResourceRow.set("EMAIL_ACTION", dlpLeakPreventionJSON.getLong("nativeEmail"));
            dataObject.addRow(leakPreventionResourceRow);
            persistence.add(dataObject);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception caught in addOrUpdateLeakPreventionOfResource : ", ex);
            throw ex;
        }
    }

    /**
     * ResPolicyToClassificationRel Table add
     *
     * @param resourceID
     * @param ruleIdList
     */
    public void addOrUpdateResourceToClassificationRel(Long resourceID, ArrayList<Long> ruleIdList) {
        // Unlike its neighbours this method does not rethrow. A null list or a failed add is only
        // logged, and the caller cannot see the failure.
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.constructDataObject();

            for (Long ruleId : ruleIdList) {
                Row resourceToClassificationRelRow = new Row("ResPolicyToClassificationRel");
                resourceToClassificationRelRow.set("RESOURCE_ID", resourceID);
                resourceToClassificationRelRow.set("DATARULE_ID", ruleId);
                dataObject.addRow(resourceToClassificationRelRow);
            }
            persistence.add(dataObject);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception caught in addOrUpdateResourceToClassificationRel : ", ex);
        }
    }

    //*********************************************Corporate Boundary Resource Tables Add or Update************************************************
    /**
     * Corporate boundary resource tables add
     *
     * @param resourceID
     * @param policyDetailJO
     * @throws DataAccessException
     * @throws JSONException
     */
    public void addOrUpdateResCorporateBoundary(Long resourceID, JSONObject policyDetailJO) throws DataAccessException, JSONException {
        try {
            // dlpBoundary and its eight arrays are required, and each helper makes its own add
            // call. A key missing later in the sequence leaves the tables filled by earlier
            // helpers written before the rethrow.
            JSONObject DLPBoundaryJSON = policyDetailJO.getJSONObject("dlpBoundary");

            JSONArray emailClientArray = DLPBoundaryJSON.getJSONArray("emailClient");
            addOrUpdateResourceEmailClient(resourceID, emailClientArray);

            JSONArray emailDomainArray = DLPBoundaryJSON.getJSONArray("emailDomains");
            addOrUpdateResourceEmailDomain(resourceID, emailDomainArray);

            JSONArray externalStorageDevicesArray = DLPBoundaryJSON.getJSONArray("externalStorageDevices");
            // External storage devices and USB printers both land in ResPolicyToDeviceRel. Only
            // network printers use the printer table.
            addOrUpdateDeviceToBoundaryResRel(resourceID, externalStorageDevicesArray);

            JSONArray usbPrintersArray = DLPBoundaryJSON.getJSONArray("usbPrinters");
            addOrUpdateDeviceToBoundaryResRel(resourceID, usbPrintersArray);

            JSONArray networkPrintersArray = DLPBoundaryJSON.getJSONArray("networkPrinters");
            addOrUpdatePrinterToBoundaryResRel(resourceID, networkPrintersArray);

            JSONArray webDomainArray = DLPBoundaryJSON.getJSONArray("webDomains");
            addOrUpdateWebDomainToBoundaryResRel(resourceID, webDomainArray);

            JSONArray workApplicationsArray = DLPBoundaryJSON.getJSONArray("workApplications");
            addOrUpdateProductToBoundaryResRel(resourceID, workApplicationsArray);

            JSONArray browsersArray = DLPBoundaryJSON.getJSONArray("managedBrowsers");
            addOrUpdateBrowsersToBoundaryResRel(resourceID, browsersArray);

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception caught in addOrUpdateCorporateBoundaryResource : ", ex);
            throw ex;
        }
    }

    /**
     * Each array entry is a plain string stored as the client value. Entries are not objects like
     * the other boundary arrays.
     */
    private void addOrUpdateResourceEmailClient(Long resourceID, JSONArray emailClientArray) throws DataAccessException, JSONException {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.constructDataObject();
            for (int i = 0; i < emailClientArray.length(); i++) {
                Row corporateEmailClientRow = new Row("ResCorporateEmailClient");
                corporateEmailClientRow.set("RESOURCE_ID", resourceID);
                corporateEmailClientRow.set("CORPORATE_EMAIL_CLIENT_VALUE", emailClientArray.getString(i));
                dataObject.addRow(corporateEmailClientRow);
            }
            persistence.add(dataObject);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception caught in addOrUpdateResourceEmailClient : ", ex);
            throw ex;
        }
    }

    private void addOrUpdateResourceEmailDomain(Long resourceID, JSONArray emailDomainArray) throws DataAccessException, JSONException {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.constructDataObject();
            for (int i = 0; i < emailDomainArray.length(); i++) {
                // Each entry must be an object carrying emailDomainID. Any bad entry stops the
                // loop before the single add.
                JSONObject emailDomainJSON = emailDomainArray.getJSONObject(i);
                Long emailDomainID = emailDomainJSON.getLong("emailDomainID");
                Row emailDomainRelRow = new Row("ResPolicyToEmailDomainRel");
                emailDomainRelRow.set("RESOURCE_ID", resourceID);
                emailDomainRelRow.set("EMAIL_DOMAIN_ID", emailDomainID);
                dataObject.addRow(emailDomainRelRow);
            }
            persistence.add(dataObject);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception caught in addOrUpdateResourceEmailDomain : ", ex);
            throw ex;
        }
    }

    private void addOrUpdateDeviceToBoundaryResRel(Long resourceID, JSONArray devicesArray) throws DataAccessException, JSONException {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.constructDataObject();
            for (int i = 0; i < devicesArray.length(); i++) {
                JSONObject deviceJO = devicesArray.getJSONObject(i);
                // falls back to printerID when deviceInstanceID is absent or zero
                Long deviceInstanceId = deviceJO.optLong("deviceInstanceID");
                // Example: {"printerID":42} has no deviceInstanceID, so optLong gives 0 and 42 is
                // stored. An entry with neither key makes getLong throw, and nothing from the
                // array is written.
                if (deviceInstanceId == 0) {
                    deviceInstanceId = deviceJO.getLong("printerID");
                }
                Row deviceToBoundaryResourceRelRow = new Row("ResPolicyToDeviceRel");
                deviceToBoundaryResourceRelRow.set("RESOURCE_ID", resourceID);
                deviceToBoundaryResourceRelRow.set("DEVICE_INSTANCE_ID", deviceInstanceId);
                dataObject.addRow(deviceToBoundaryResourceRelRow);
            }
            persistence.add(dataObject);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception caught in addOrUpdateDeviceToBoundaryResRel : ", ex);
            throw ex;
        }
    }

    private void addOrUpdatePrinterToBoundaryResRel(Long resourceID, JSONArray networkPrintersArray) throws DataAccessException, JSONException {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.constructDataObject();
            for (int i = 0; i < networkPrintersArray.length(); i++) {
                JSONObject networkPrintersJO = networkPrintersArray.getJSONObject(i);
                // Network printer entries are keyed by printerID and stored in PRINTER_ID.
                Long networkPrinterId = networkPrintersJO.getLong("printerID");
                Row printerToBoundaryResourceRelRow = new Row("ResPolicyToPrinterRel");
                printerToBoundaryResourceRelRow.set("RESOURCE_ID", resourceID);
                printerToBoundaryResourceRelRow.set("PRINTER_ID", networkPrinterId);
                dataObject.addRow(printerToBoundaryResourceRelRow);
            }
            persistence.add(dataObject);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception caught in addOrUpdatePrinterToBoundaryResRel : ", ex);
            throw ex;
        }
    }

    /**
     * ResPolicyToWebDomainRel
     *
     * @param resourceID
     * @param webDomainArray
     * @throws DataAccessException
     * @throws JSONException
     */
    private void addOrUpdateWebDomainToBoundaryResRel(Long resourceID, JSONArray webDomainArray) throws DataAccessException, JSONException {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.constructDataObject();
            for (int i = 0; i < webDomainArray.length(); i++) {
                JSONObject webDomainJO = webDomainArray.getJSONObject(i);
                // The JSON webDomainID goes into the DLP_WEB_DOMAIN_ID column.
                Long webDomainId = webDomainJO.getLong("webDomainID");
                Row webDomainsToBoundaryResourceRelRow = new Row("ResPolicyToWebDomainRel");
                webDomainsToBoundaryResourceRelRow.set("RESOURCE_ID", resourceID);
                webDomainsToBoundaryResourceRelRow.set("DLP_WEB_DOMAIN_ID", webDomainId);
                dataObject.addRow(webDomainsToBoundaryResourceRelRow);
            }
            persistence.add(dataObject);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception caught in addOrUpdateWebDomainToBoundaryResRel : ", ex);
            throw ex;
        }
    }

    private void addOrUpdateProductToBoundaryResRel(Long resourceID, JSONArray workApplicationsArray) throws DataAccessException, JSONException {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.constructDataObject();
            for (int i = 0; i < workApplicationsArray.length(); i++) {
                JSONObject workApplicationJO = workApplicationsArray.getJSONObject(i);
                // Both productID and productName are read with throwing getters, so each entry
                // must carry both. PRODUCT_VENDOR_ID receives productID.
                Long productVendorID = workApplicationJO.getLong("productID");
                String productName = workApplicationJO.getString("productName");
                Row productToBoundaryResourceRelRow = new Row("ResPolicyToProductsRel");
                productToBoundaryResourceRelRow.set("RESOURCE_ID", resourceID);
                productToBoundaryResourceRelRow.set("PRODUCT_VENDOR_ID", productVendorID);
                dataObject.addRow(productToBoundaryResourceRelRow);
            }
            persistence.add(dataObject);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception caught in addOrUpdatePrinterToBoundaryResRel : ", ex);
            throw ex;
        }
    }

    /**
     * ResPolicyToBrowserRel
     *
     * @param resourceID
     * @param browsersArray
     * @throws DataAccessException
     */
    private void addOrUpdateBrowsersToBoundaryResRel(Long resourceID, JSONArray browsersArray) throws DataAccessException {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.constructDataObject();
            for (int i = 0; i < browsersArray.length(); i++) {
                // Each entry must be an object holding browserID.
                Long browserID = browsersArray.getJSONObject(i).getLong("browserID");
                Row browserToBoundaryResourceRelRow = new Row("ResPolicyToBrowserRel");
                browserToBoundaryResourceRelRow.set("RESOURCE_ID", resourceID);
                browserToBoundaryResourceRelRow.set("BROWSER_ID", browserID);
                dataObject.addRow(browserToBoundaryResourceRelRow);
            }
            persistence.add(dataObject);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception caught in addOrUpdatePrinterToBoundaryResRel : ", ex);
            throw ex;
        }
    }

    /**
     * Get Basic Resource information
     *
     * @param resourceId
     * @return DataObject
     * @throws DataAccessException
     */
    public DataObject getDLPResourceDetail(Long resourceId) throws DataAccessException {

        // Returns the resource's name, domain, OS, logged-on users, boot time, IP address, branch
        // office and its ResourcePolicy rows in one DataObject.
        Table table = new Table("Resource");
        SelectQuery selectQuery = new SelectQueryImpl(table);
        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "NAME"));
        selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
        // These joins are inner joins. A resource missing from Computer, AgentContact,
        // ResourceMACIP or the branch membership tables yields an empty DataObject.
        selectQuery.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Resource", "AgentContact", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Resource", "ResourceMACIP", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

        // Left join, so a resource with no policy rows is still returned. Its rows are not
        // filtered by policy type, so rows of every policy on the resource come back.
        selectQuery.addJoin(new Join("Resource", "ResourcePolicy", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));

        selectQuery.addSelectColumn(new Column("Computer", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Computer", "OS_NAME"));
        selectQuery.addSelectColumn(new Column("Computer", "SERVICE_PACK"));

        selectQuery.addSelectColumn(new Column("AgentContact", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("AgentContact", "LOGGED_ON_USERS"));
        selectQuery.addSelectColumn(new Column("AgentContact", "LAST_BOOTUP_TIME"));

        selectQuery.addSelectColumn(new Column("ResourceMACIP", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("ResourceMACIP", "IP_ADDRESS"));
        selectQuery.addSelectColumn(new Column("ResourcePolicy", "*"));

        selectQuery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
        selectQuery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));

        Criteria resourceIdCriteria = new Criteria(new Column("Resource", "RESOURCE_ID"), resourceId, 0);
        selectQuery.setCriteria(resourceIdCriteria);
        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * getDLPDetailedResourceSummary
     *
     * @param resourceId
     * @return DataObject
     * @throws DataAccessException
     */
    public DataObject getDLPDetailedResourceSummary(Long resourceId) throws DataAccessException {
        String sourceMethod = "getDLPDetailedResourceSummary";
        Table table = new Table("ResLeakPrevention");
        SelectQuery selectQuery = new SelectQueryImpl(table);
        try {
            // The resource filter lives inside the join condition to ResDeploymentPolicySetting,
            // and no separate criteria is set. Only ResLeakPrevention rows of this resource that
            // also have a settings row are returned.
            Criteria joinCriteria = new Criteria(new Column("ResLeakPrevention", "RESOURCE_ID"), new Column("ResDeploymentPolicySetting", "SETTING_RESOURCE_ID"), 0);
            joinCriteria = joinCriteria.and(new Criteria(new Column("ResLeakPrevention", "RESOURCE_ID"), resourceId, 0));
            selectQuery.addJoin(new Join("ResLeakPrevention", "ResDeploymentPolicySetting", joinCriteria, Join.INNER_JOIN));
            // Inner join, so a resource with no classification rules gives an empty result even
            // when its leak and settings rows exist.
            selectQuery.addJoin(new Join("ResLeakPrevention", "ResPolicyToClassificationRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // Each classification rule ID is left-joined to both DataRules and CustomDataRules,
            // with categories reached through DataCategoryToRuleRel. A rule's name can therefore
            // come from either table.
            selectQuery.addJoin(new Join("ResPolicyToClassificationRel", "DataRules", new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("DataRules", "DataCategoryToRuleRel", new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("DataCategoryToRuleRel", "DataCategory", new String[]{"DATACATEGORY_ID"}, new String[]{"DATACATEGORY_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("ResPolicyToClassificationRel", "CustomDataRules", new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(new Column("ResLeakPrevention", "*"));
            selectQuery.addSelectColumn(new Column("ResPolicyToClassificationRel", "*"));
            selectQuery.addSelectColumn(new Column("DataRules", "DATARULE_ID"));
            selectQuery.addSelectColumn(new Column("DataRules", "DATARULE_NAME"));
            selectQuery.addSelectColumn(new Column("DataCategory", "DATACATEGORY_ID"));
            selectQuery.addSelectColumn(new Column("DataCategory", "DATACATEGORY_NAME"));
            selectQuery.addSelectColumn(new Column("DataCategoryToRuleRel", "*"));
            selectQuery.addSelectColumn(new Column("CustomDataRules", "DATARULE_ID"));
            selectQuery.addSelectColumn(new Column("CustomDataRules", "DATARULE_NAME"));
            selectQuery.addSelectColumn(new Column("ResDeploymentPolicySetting", "*"));
        } catch (Exception exception) {
            // An exception while building the query is only logged, and the query is still run
            // with whatever joins and columns were added before it.
            LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
        }
        // The query runs outside the try, so a DataAccessException from this call goes to the
        // caller.
        return SyMUtil.getPersistence().get(selectQuery);
    }

    public void invokeResourcePolicyUpdate(DlpPolicyBean policyBean, Long customerID, Integer status, Long appliedTime, String remarks) throws Exception {

        // The status, time and remarks are not written here. They travel in taskProps to a
        // DlpPolicyStatusUpdator task run by the scheduler.
        HashMap taskInfoMap = new HashMap();
        taskInfoMap.put("taskName", "ResourcePolicyUpdate");
        // The task is scheduled about one second (1000 ms) after this call.
        taskInfoMap.put("schedulerTime", System.currentTimeMillis() + 1000L);
        // Properties rejects null values, so a null resource ID, group category, policy ID,
        // status, time or remarks throws NullPointerException before anything is scheduled.
        Properties taskProps = new Properties();
        taskProps.put("resourceID", policyBean.getResourceID());
        taskProps.put("cgCategory", policyBean.getCgCategory());
        taskProps.put("customerID", customerID);
        taskProps.put("policyID", policyBean.getPolicyID());
        taskProps.put("status", status);
        taskProps.put("appliedTime", appliedTime);
        taskProps.put("remarks", remarks);
        taskProps.put("taskName", "ResourcePolicyUpdate");
        // The task is queued on the dlpPool pool under the updater's canonical class name. The
        // method returns without waiting for the task to run.
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(DlpPolicyStatusUpdator.class.getCanonicalName(), taskInfoMap, taskProps, "dlpPool");
    }
}
