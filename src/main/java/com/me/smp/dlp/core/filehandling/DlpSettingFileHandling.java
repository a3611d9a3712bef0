/*
 * Writes each customer's DLP global-settings and consent-settings JSON files. After each write it
 * records the matching metadata key for the customer and regenerates that customer's metadata. The
 * no-argument methods walk all customers and by default create only files that are missing. A
 * stored "regenerateGlobalMeta" parameter equal to "true" forces one full rewrite of the global
 * files and is then deleted. The per-customer overloads always overwrite and let exceptions reach
 * the caller.
 */
package com.me.smp.dlp.core.filehandling;

import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.util.SMPDataProviderUtil;
import com.me.smp.dlp.api.v1.service.AgentJsonService;
import com.me.smp.dlp.core.util.DlpParamUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DlpSettingFileHandling {

    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS = DlpSettingFileHandling.class.getName();

    /**
     * The flag is deleted only after the forced pass returns. That pass catches its own errors, so
     * a failure during it still clears the flag.
     */
    public void generateGlobalSettingJSON() {
        String regenrateGlobalJson = DlpParamUtil.getDlpParameter("regenerateGlobalMeta");
        if (regenrateGlobalJson != null && regenrateGlobalJson.equals("true")) {
            generateGlobalSettingJSON(true);
            DlpParamUtil.deleteDlpParameter("regenerateGlobalMeta");
        } else {
            generateGlobalSettingJSON(false);
        }
    }

    /**
     * A single try wraps the whole loop, so an exception for one customer is logged and the
     * remaining customers are not processed.
     */
    public void generateGlobalSettingJSON(boolean regenerate) {
        try {
            List customers = CustomerInfoUtil.getInstance().getCustomerInfoList();
            for (Object customer : customers) {
                Properties customerProp = (Properties) customer;
                Long customerID = (Long) customerProp.get("CUSTOMER_ID");
                String globalSettingFile = new DLPMetaDataUtil().getJsonPathForGlobalSettings(customerID) + File.separator + "dlp-globalsetting.json";
                // existing files are only rewritten when regeneration is requested
                if (regenerate || !ApiFactoryProvider.getFileAccessAPI().isFileExists(globalSettingFile)) {
                    JSONObject jsonObject = new AgentJsonService().getGlobalJson(customerID);
                    ApiFactoryProvider.getFileAccessAPI().writeFile(globalSettingFile, jsonObject.toString().getBytes());
                    // The metadata key is updated only when a file was actually written.
                    updateCustomerMetaDataVersionAndGenerateJSON("dlp-global-settings", customerID);
                }
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "{0}: Exception while creating Global Settings JSON File : {1}", new Object[]{SOURCE_CLASS, exception});
        }
    }

    /**
     * Overwrites unconditionally and propagates every exception, with no existence check and no
     * logging.
     */
    public void generateGlobalSettingJSON(Long customerID) throws Exception {
        String globalSettingFile = new DLPMetaDataUtil().getJsonPathForGlobalSettings(customerID) + File.separator + "dlp-globalsetting.json";
        JSONObject jsonObject = new AgentJsonService().getGlobalJson(customerID);
        ApiFactoryProvider.getFileAccessAPI().writeFile(globalSettingFile, jsonObject.toString().getBytes());
        updateCustomerMetaDataVersionAndGenerateJSON("dlp-global-settings", customerID);
    }

    /**
     * Reads both consent parameters for all customers up front, then creates only missing files
     * from the stored values parsed as integers. A customer with no stored value makes
     * Integer.parseInt(null) throw NumberFormatException, which the outer catch logs, ending the
     * loop.
     */
    public void generateConsentSettingJSON() {
        try {
            List<Long> customers = SMPDataProviderUtil.getCustomerList();
            HashMap<Long, String> installBrowserMap = DlpParamUtil.getDlpCustomerParamFromDB("_dlp_installBrowserExt", customers, false);
            HashMap<Long, String> emailAuditMap = DlpParamUtil.getDlpCustomerParamFromDB("_dlp_emailAuditConsent", customers, false);

            for (Long customerID : customers) {
                String consentSettingFile = new DLPMetaDataUtil().getJsonPathForGlobalSettings(customerID) + File.separator + "dlp-consentsetting.json";
                if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(consentSettingFile)) {
                    JSONObject consentSettingJSON = new JSONObject();
                    consentSettingJSON.put("installBrowserExt", Integer.parseInt(installBrowserMap.get(customerID)));
                    consentSettingJSON.put("emailAuditConsent", Integer.parseInt(emailAuditMap.get(customerID)));
                    ApiFactoryProvider.getFileAccessAPI().writeFile(consentSettingFile, consentSettingJSON.toString().getBytes());
                    updateCustomerMetaDataVersionAndGenerateJSON("dlp-consent-settings", customerID);
                }
            }

        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "{0}: Exception while creating Browser Extension Setting JSON File {1}", new Object[]{SOURCE_CLASS, exception});
        }
    }

    /**
     * Unlike the no-argument version, this builds the content from AgentJsonService rather than
     * from the stored parameter maps.
     */
    public void generateConsentSettingJSON(Long customerID) throws Exception {
        String consentSettingFile = new DLPMetaDataUtil().getJsonPathForGlobalSettings(customerID) + File.separator + "dlp-consentsetting.json";
        JSONObject jsonObject = new AgentJsonService().getConsentSettingJSON(customerID);
        ApiFactoryProvider.getFileAccessAPI().writeFile(consentSettingFile, jsonObject.toString().getBytes());
        updateCustomerMetaDataVersionAndGenerateJSON("dlp-consent-settings", customerID);
    }

    /**
     * Records the key for the customer first and only then asks for the customer's metadata to be
     * generated, so generation runs after the update.
     */
    public void updateCustomerMetaDataVersionAndGenerateJSON(String metaDataKey, Long customerID) throws Exception {
        LOGGER.log(Level.INFO, "updateCustomerMetaDataVersionAndGenerateJSON method invoked");
        SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateCustomerMeta(metaDataKey, customerID);

        SoMApiFactoryProvider.getDcMetaDataAPI().generateCustomerMetaData(customerID);
    }
}
