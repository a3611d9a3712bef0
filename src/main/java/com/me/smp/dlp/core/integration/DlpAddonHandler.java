/*
 * Connects the DLP addon to the framework's addon lifecycle and free-addon computer callbacks. On
 * pre-handling it stores whether the addon is on for the current customer and regenerates the DLP
 * settings JSON files. On post-handling it starts or stops the DLP scheduler tasks, updates the
 * addon cache, and then refreshes the distribution metadata. Most other interface callbacks do
 * nothing or return fixed values. changeDLPSchedulerState is public and is also called by the
 * license handler; trashDLPPolicies is also public. The only shared state is the static logger and
 * class name.
 */
package com.me.smp.dlp.core.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.util.DCMetaDataUtil;
import com.me.dc.server.addons.listener.FreeAddOnsComputerListener;
import com.me.dc.server.addons.utils.AddOnsCacheUtil;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.devicemanagement.framework.addons.AddOnConstants;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.schedulereport.ScheduleReportUtil;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.common.util.SMPAddonUtil;
import com.me.smp.common.util.SMPPolicyUtil;
import com.me.smp.dlp.api.v1.service.DlpPolicyDeployService;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.filehandling.DlpSettingFileHandling;
import com.me.smp.dlp.core.util.DlpLicenseUtill;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DlpAddonHandler implements AddOnsApplicationHandler, FreeAddOnsComputerListener {
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    /**
     * Class name that regenerateDLPSettingsJSON passes as the first log argument.
     */
    private static String sourceClass = DlpAddonHandler.class.getName();

    @Override
    public boolean addOnStatusUpdated(int addOnStatus, JSONObject addOnInfo) {
        // Reports success without doing anything, so status updates never fail here.
        return true;
    }

    @Override
    public boolean addOnPreHandlingForCustomer(int addOnStatus, JSONObject addOnInfo) {
        try {
            LOGGER.log(Level.INFO, "Invoked addOnPreHandlingForCustomer :: DlpAddonHandler ");
            // val becomes true only for status 1 or 2; any other status stores "false" and skips
            // regeneration. For example, status 1 regenerates the JSON files and stores "true".
            Boolean val = false;
            if(addOnStatus == 1 || addOnStatus == 2){
                val = true;
                //Regenerate DLP meta Json
                regenerateDLPSettingsJSON();
            }
            LOGGER.log(Level.INFO, "Regenerated DLP meta Json");
            // val + "" gives the text "true" or "false". The customer parameter and the
            // CustomerInfoUtil property are both written so that they hold the same value.
            CustomerParamsHandler.getInstance().addOrUpdateParameter("DLP_ADDON_ENABLED", val + "", CustomerInfoUtil.getInstance().getCustomerId());
            CustomerInfoUtil.setIsDLPAddonEnabledProperty(val + "");
            return true;
        } catch (Exception e) {
            // A failure while regenerating or storing is logged and makes the method return false.
            LOGGER.log(Level.INFO, "Exception occurred while enabling addon", e);
        }
        return false;
    }

    @Override
    public boolean addOnPostHandlingForCustomer(int addOnStatus, JSONObject addOnInfo) {
        LOGGER.log(Level.INFO, "Invoked addOnPostHandlingForCustomer :: DlpAddonHandler ");
        // Falls back to the current customer when addOnInfo has no usable customer_id.
        Long customerId = addOnInfo.optLong("customer_id",CustomerInfoUtil.getInstance().getCustomerId());
        // Enable and specific-resource statuses start the tasks and cache EndpointDLP, and DISABLE
        // reverses both. Any other status leaves them unchanged, but the metadata below is still
        // refreshed.
        if(addOnStatus == DlpConstants.ENABLE || addOnStatus == DlpConstants.ENABLED_FOR_SPECIFIC_RESOURCE){
            changeDLPSchedulerState(DlpConstants.SCHEDULE_TASKS,true);
            AddOnsCacheUtil.addOrUpdateAddOnsParamsCache("EndpointDLP");
        }else if(addOnStatus == DlpConstants.DISABLE){
            changeDLPSchedulerState(DlpConstants.SCHEDULE_TASKS,false);
            AddOnsCacheUtil.removeAddOnInCache("EndpointDLP");
        }
        // The result depends only on this metadata update, so a false return can come after the
        // scheduler and cache changes were already applied.
        boolean dsMetaUpdateStatus = new SMPAddonUtil().updatedDSMetaDataFiles(customerId);
        LOGGER.log(Level.INFO, "Updated DS meta Data Status for Dlp :: {0}", dsMetaUpdateStatus);
        return dsMetaUpdateStatus;
    }

    @Override
    public void addOnPreHandlingRevert(final int addOnStatus,final JSONObject addOnInfo) {
    }

    @Override
    public void addOnPostHandlingRevert(final int addOnStatus,final JSONObject addOnInfo) {
    }

    @Override
    public void addOrModifyAddonsForBulkResources(final JSONObject addOnInfo) {
    }

    @Override
    public boolean isResourceApplicableForAddon(final Long resId) {
        // The addon is never reported as applicable to a single resource or group, and the
        // per-resource hooks below do nothing.
        return false;
    }

    @Override
    public boolean isGroupApplicableForAddon(final Long resId) {
        return false;
    }

    @Override
    public void addAddonForResource(final Long resId) {

    }

    @Override
    public void removeAddonForResource(final Long resId) {

    }

    @Override
    public int getLicensedResourceCountForAddon() {
        return 0;
    }

    @Override
    public void  addOnResourceLimitExceedHandling() {

    }

    @Override
    public String getAddonApplicationName() {
        return "DLP";
    }
    @Override
    public String[] getListOfApplicationRolesToBeHandled() {
        // An empty role list becomes an empty array.
        List<String> DlpRoles= new DlpLicenseUtill().getDlpRoles();
        return DlpRoles.toArray(new String[0]);
    }

    @Override
    public void generateAddonMetaFile() {
        final String sourceMethod = "generateAddonMetaFile";
    }

    @Override
    public void rolesUpdated() {
    }
// A module is said to be dependent on current module to delete if that module can't work without current module.
// For DLP, DeviceControl and ApplicationControl cant work without DLP.
    @Override
    public List<String> getDependentModules() {
        // A new list is built on each call, so a caller that edits it does not affect later calls.
        List<String> dependentModules = new ArrayList<>();
        dependentModules.add("ApplicationControl");
        dependentModules.add("DeviceControl");
        return dependentModules;
    }

    /**
     * List of viewId's which should only be visible if the addon is enabled.
     * @return List of ViewId's that needs to be handled.
     */
    @Override
    public Set<Long> getViewIdListToBeHandled() {
        return ScheduleReportUtil.getViewIdsUnderCategory(18000);
    }

    /**
     * Called when computers are modified; on a free edition license with the DLP addon active,
     * clears the DLP collections that are not targeted to the free edition custom group.
     *
     * @param computerIds modified computers
     */
    @Override
    public void computersModified(Long[] computerIds) {
        try{
            // Clearing needs two conditions: the EndpointDLP addon must be applicable and the
            // license type must equal "F" in any case, which is logged as free edition.
            boolean addonState= SecurityAddOnFlags.getInstance().isAddonApplicable("EndpointDLP");
            if(addonState){
                LOGGER.log(Level.INFO,"DLP Addon is in Active State");
                if(SecurityAddOnFlags.getInstance().getLicenseType().equalsIgnoreCase("F")){
                    LOGGER.log(Level.INFO,"DLP Addon license state in free edition");
                    // The customer comes from the first computer only. An empty array throws here,
                    // and the catch below logs it.
                    Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(computerIds[0]);
                    SMPPolicyUtil smpPolicyUtil = new SMPPolicyUtil();
                    smpPolicyUtil.clearAllCollectionWithoutFreeEditionCGTarget(2030 , customerId);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " *** Exception in computerModified Method of DlpAddonHandler *** ", ex);
        }
    }

    @Override
    public boolean updateDSMetaDataFiles() {
        // Wraps the current customer id for the JSON-based overload.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("customer_id", CustomerInfoUtil.getInstance().getCustomerId());
        } catch (Exception e) {
            // If the put fails, the JSON stays empty and the overload still falls back to the
            // current customer.
            LOGGER.log(Level.SEVERE, " *** Json exception ", e);
        }
        return updatedDSMetaDataFiles(jsonObject);
    }

    @Override
    public boolean updatedDSMetaDataFiles(JSONObject addOnDetails) {
        Long customerId = addOnDetails.optLong("customer_id",CustomerInfoUtil.getInstance().getCustomerId());
        try {
            String addOnJSONFile = AddOnConstants.meta_FILE;
            // The current time in milliseconds, as text, marks when the addon status changed.
            SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMasterMetaDataParam("addon-status-change", System.currentTimeMillis() + "", customerId);
            // Registers AddOnConstants.meta_FILE under the customer's data directory as
            // customer-wise data.
            SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMasterRepository("AddOnStatusChange",SoMApiFactoryProvider.getDcMetaDataAPI().getClientDataDirRelative(customerId),addOnJSONFile,DCMetaDataUtil.DS_CUSTOMER_WISE_DATA,customerId);

            //DLP-specific addon status change marker and global dlp-meta.json repository entry
            SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMasterMetaDataParam("dlp-addon-status-change", System.currentTimeMillis() + "", customerId);
            // Registers dlp-meta.json under the shared data directory as global data, still keyed
            // by the customer.
            SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMasterRepository("DLPAddOnStatusChange",
                    SoMApiFactoryProvider.getDcMetaDataAPI().getClientDataDirRelative(), "dlp-meta.json",
                    DCMetaDataUtil.DS_GLOBAL_DATA, customerId);
            // Runs after every parameter and repository entry above is registered, so generation
            // comes after all of them.
            SoMApiFactoryProvider.getDcMetaDataAPI().generateMasterMetaData(customerId);
            return true;
        } catch (SyMException e) {
            // Only SyMException is caught here; any other exception reaches the caller.
            LOGGER.log(Level.SEVERE, " *** Exception while updating meta - SyMException *** ", e);
        }
        return false;
    }

    /**
     * Sets the given scheduler state on each of the given scheduler tasks.
     */
    public void changeDLPSchedulerState(String[] taskList, Boolean state){
        // Applies the same state to each task name in order; an empty array changes nothing.
        for(String task : taskList){
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(state,task);
        }
    }

    /**
     * Deletes all Data Loss Prevention policies of the given customer.
     */
    public void trashDLPPolicies(Long customerID){
        try {
            // Starts empty, so when no rows are found the deletion below is skipped.
            List policyIDs = new ArrayList();
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
            selectQuery.addSelectColumn(Column.getColumn("Policy", "POLICY_ID"));
            selectQuery.addJoin(new Join("Policy", "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
            // Selects only policies of type DataLossPrevention that are linked through
            // PolicyToCustomerRel to the given customer.
            selectQuery.setCriteria(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "DataLossPrevention", 0)
                    .and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, 0)));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                policyIDs =  DBUtil.getColumnValuesAsList(dataObject.getRows("Policy"), "POLICY_ID");
            }
            if(policyIDs!=null && !policyIDs.isEmpty()){
                DlpPolicyDeployService dlpPolicyDeployService = new DlpPolicyDeployService();
                // Deletion of all matched ids, for the same customer, is handed to
                // DlpPolicyDeployService in one call.
                dlpPolicyDeployService.deletePolicy(policyIDs,customerID);
            }
        }catch (Exception ex){
            // Errors are only logged, so callers cannot tell whether the deletion happened.
            LOGGER.log(Level.SEVERE, " *** Exception in trashDLPPolicies Method of DlpAddonHandler *** ", ex);
        }
    }

    private void regenerateDLPSettingsJSON(){
        final String sourceMethod = "regenerateDLPSettingsJSON";
        DlpSettingFileHandling dlpSettingFileHandling = new DlpSettingFileHandling();
        // Global settings are written before consent settings. An exception here is caught by
        // addOnPreHandlingForCustomer, which then returns false without storing the flag.
        dlpSettingFileHandling.generateGlobalSettingJSON();
        dlpSettingFileHandling.generateConsentSettingJSON();
        LOGGER.log(Level.INFO, "{0} : {1} ::Settings JSON's generated.", new Object[]{sourceClass, sourceMethod});
    }
}
