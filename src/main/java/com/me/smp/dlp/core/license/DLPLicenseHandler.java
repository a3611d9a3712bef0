/*
 * Handles license lifecycle events for DLP. migrate switches the product into DLP mode: it marks
 * DLP active and the other modules inactive, refreshes roles, starts the DLP scheduler tasks, and
 * updates agent, help URL and export settings. For non-MSP setups it also disables user logon
 * tracking and, when the product changed, deletes dynamic custom groups. StartUp does one-time DLP
 * setup, guarded by the DLP_STARTUP parameter, and then hides the ADSYNC_NOT_SCHEDULE message on
 * every startup. reset reverses most of migrate, but only when the product changed. Each method
 * catches its exceptions and logs them, so a failure partway leaves the earlier steps in place.
 */
package com.me.smp.dlp.core.license;

import com.me.dc.customgroup.core.SoMCustomGroupCoreUtil;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.dc.server.factory.smp.SMPAPIFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.License;
import com.me.devicemanagement.framework.server.license.ServiceHandler;
import com.me.devicemanagement.framework.server.roles.handler.RoleHandlerImpl;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.smp.common.util.UESParamUtil;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.integration.DlpAddonHandler;
import com.me.smp.dlp.core.util.DlpLicenseUtill;
import com.me.smp.dlp.core.util.DlpWebClientUtil;
import com.me.smp.dlp.core.util.ExportSettingUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DLPLicenseHandler implements ServiceHandler {

    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    /**
     * Class name used in every log message of this handler.
     */
    private String sourceClass = DLPLicenseHandler.class.getName();

    @Override
    public void migrate(final JSONObject edition, final License oldlicense, final License newLicenseObject) {
        final String sourceMethod = "migrate";
        // Evaluated outside the try, so an exception here leaves migrate without the log.
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        try {
            if(!isMSP) {
                // Non-MSP setups act on the default customer.
                Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
                DLPApiFactoryProvider.getDLPMetaDataApi().disableUserLogonTracking(customerID);
                SyMUtil.updateSyMParameter("dlp_ro_disabled", "true");
                // The value must be the Boolean true; a string "true" does not match. A missing
                // key makes JSONObject.get throw, which skips all remaining steps.
                if (edition.get("isProductChanged").equals(true)){
                    List<Long> dynamicCGIds = SoMCustomGroupCoreUtil.getDynamicCGs();
                    SoMCustomGroupCoreUtil.deleteDynamicCustomGroup(dynamicCGIds,customerID);
                }
            }
            // DLP is marked active and DC, OSD, MDM and APPCTRL inactive. reset sets DC, OSD and
            // MDM back to active by name and then calls resetApplicationState.
            DMApplicationHandler.updateDMApplicationStatus("DLP", true);
            DMApplicationHandler.updateDMApplicationStatus("DC", false);
            DMApplicationHandler.updateDMApplicationStatus("OSD", false);
            DMApplicationHandler.updateDMApplicationStatus("MDM", false);
            DMApplicationHandler.updateDMApplicationStatus("APPCTRL", false);
            DMApplicationHandler.setDCModulesInExtn();
            RoleHandlerImpl.getInstance().handleUserModuleRoles();
            // Starts the same task list that reset stops, using the addon handler's helper. The
            // "migrate" mode is passed to the agent settings, while reset passes "reset".
            new DlpAddonHandler().changeDLPSchedulerState(DlpConstants.SCHEDULE_TASKS,true);
            DlpLicenseUtill dlpLicenseUtill = new DlpLicenseUtill();
            dlpLicenseUtill.modifyAgentSettings("migrate");
            SMPAPIFactoryProvider.getUESAPI().updateHelpUrlInServerInfoProps(new DlpWebClientUtil().getServerInfo());
            ExportSettingUtil exportSettingUtil = new ExportSettingUtil();
            exportSettingUtil.updateExportSettings();
        } catch (final Exception ee) {
            LOGGER.log(Level.SEVERE, "Exception in :: {0} :: sourceMethod :: {1} : : {2}", new Object[]{sourceClass, sourceMethod, ee});
        }
    }

    @Override
    public void StartUp() {
        final String sourceMethod = "StartUp";
        try {
            ApiFactoryProvider.getSearchProductSpecificHandler().updateMainIndexFile(Boolean.FALSE, "DLP startup");
            // A null value means this block has never run. Storing "true" makes later startups
            // skip it, and any non-null value skips it.
            String DlpStartup = SyMUtil.getSyMParameterFromDB("DLP_STARTUP");
            if(DlpStartup == null){
                SyMUtil.updateSyMParameter("DLP_STARTUP", "true");
                SyMUtil.updateSyMParameter("dlp_ro_disabled", "true");
                // Writes the same addon-enabled flag as
                // DlpAddonHandler.addOnPreHandlingForCustomer does for an enabling status.
                Boolean val = true;
                DMApplicationHandler.updateDMApplicationStatus("DLP", true);
                DMApplicationHandler.updateDMApplicationStatus("DC", false);
                DMApplicationHandler.updateDMApplicationStatus("OSD", false);
                DMApplicationHandler.updateDMApplicationStatus("MDM", false);
                DMApplicationHandler.updateDMApplicationStatus("APPCTRL", false);
                DMApplicationHandler.setDCModulesInExtn();
                RoleHandlerImpl.getInstance().handleUserModuleRoles();
                // Only the first startup removes enterprise roles from existing users; migrate
                // does not do this.
                DMUserHandler.deleteEnterpriseRoleForExistingUsers();
                CustomerParamsHandler.getInstance().addOrUpdateParameter("DLP_ADDON_ENABLED", val + "", CustomerInfoUtil.getInstance().getCustomerId());
                CustomerInfoUtil.setIsDLPAddonEnabledProperty(val + "");
                new DlpAddonHandler().changeDLPSchedulerState(DlpConstants.SCHEDULE_TASKS,true);
                DlpLicenseUtill dlpLicenseUtill = new DlpLicenseUtill();
                dlpLicenseUtill.modifyAgentSettings("migrate");
                ExportSettingUtil exportSettingUtil = new ExportSettingUtil();
                exportSettingUtil.updateExportSettings();
                //Message Provider should not be displayed.
                String msgStatus = UESParamUtil.getUESParameter("ADSYNC_NOT_SCHEDULE");
                // The message is hidden when the parameter is missing or equals "true" in any
                // case.
                boolean value = msgStatus == null || msgStatus.equalsIgnoreCase(Boolean.TRUE.toString());
                if(value){
                    MessageProvider.getInstance().hideMessage("ADSYNC_NOT_SCHEDULE", null);
                    UESParamUtil.addOrUpdateUESParameter("ADSYNC_NOT_SCHEDULE" , "false");
                }
            }
            // This check runs on every startup. It hides the message and stores "false", so a
            // later startup whose parameter is still "false" skips the hide.
            String msgStatus = UESParamUtil.getUESParameter("ADSYNC_NOT_SCHEDULE");
            boolean value=(msgStatus==null || msgStatus.equalsIgnoreCase(Boolean.TRUE.toString()));
            if(value){
                MessageProvider.getInstance().hideMessage("ADSYNC_NOT_SCHEDULE", null);
                UESParamUtil.addOrUpdateUESParameter("ADSYNC_NOT_SCHEDULE" , "false");
            }
        } catch (final Exception ee) {
            LOGGER.log(Level.SEVERE, "Exception in ::{0}:: sourceMethod :: {1} : {2} ", new Object[]{sourceClass, sourceMethod, ee});
        }
    }

    @Override
    public void reset(final JSONObject edition, final License oldlicense, final License newLicenseObject) {
        final String sourceMethod = "reset";
        try {
            // When the product did not change, reset does nothing at all.
            if (edition.get("isProductChanged").equals(true)){
                boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
                if(!isMSP) {
                    Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
                    // Turns logon tracking back on for the default customer, which migrate turns
                    // off.
                    DLPApiFactoryProvider.getDLPMetaDataApi().enableUserLogonTracking(customerID);
                }
                DMApplicationHandler.updateDMApplicationStatus("DLP", false);
                DMApplicationHandler.updateDMApplicationStatus("DC", true);
                DMApplicationHandler.updateDMApplicationStatus("OSD", true);
                DMApplicationHandler.updateDMApplicationStatus("MDM", true);
                DMApplicationHandler.resetApplicationState();
                DMApplicationHandler.setDCModulesInExtn();
                //Scheduler will be stopped on basis of product change.
                new DlpAddonHandler().changeDLPSchedulerState(DlpConstants.SCHEDULE_TASKS,false);
                DlpLicenseUtill dlpLicenseUtill = new DlpLicenseUtill();
                dlpLicenseUtill.modifyAgentSettings("reset");
                // Sets the flag back to "false", the opposite of the "true" written by migrate and
                // StartUp.
                SyMUtil.updateSyMParameter("dlp_ro_disabled","false");
                // Kept in its own try so that a metadata SyMException is logged only as a warning
                // instead of going to the outer SEVERE handler.
                try {
                    String mdParamName = "ProductCodes";
                    String mdParamValue = EMSProductUtil.getEMSProductCode().toString();
                    // Publishes the current EMS product code, as text, under the ProductCodes
                    // metadata parameter.
                    DLPApiFactoryProvider.getDLPMetaDataApi().addOrUpdateMetaDataParam(mdParamName, mdParamValue);
                } catch (SyMException se) {
                    LOGGER.log(Level.WARNING, "Sym Exception while generating meta data when domains added for DLP", se);
                }
            }
        } catch (final Exception ex) {
            LOGGER.log(Level.SEVERE,"Exception in ::{0}:: sourceMethod :: {1} : {2} ", new Object[]{sourceClass, sourceMethod, ex});
        }
    }
}
