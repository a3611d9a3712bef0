package com.me.smp.dlp.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.smp.dlp.api.v1.model.DeviceBean;
import com.me.smp.dlp.api.v1.model.DlpPolicyBean;
import com.me.smp.dlp.api.v1.model.EmailDomainBean;
import com.me.smp.dlp.api.v1.model.JustificationBean;
import com.me.smp.dlp.api.v1.model.NetworkPrinterBean;
import com.me.smp.dlp.api.v1.model.WebDomainBean;
import com.me.smp.dlp.core.constants.DataClassificationConstants;
import com.me.smp.dlp.core.constants.DlpBrowserConstants;
import com.me.smp.dlp.core.constants.DlpCorpBoundaryConstants;
import com.me.smp.dlp.core.constants.DlpDefaults;
import com.me.smp.dlp.core.dataprovider.dlp.EventAuditDataProvider;
import com.me.smp.dlp.core.filehandling.DLPMetaDataUtil;
import com.me.smp.dlp.core.util.CorpBoundaryUtil;
import com.me.smp.dlp.core.util.DataClassificationUtil;
import com.me.smp.dlp.core.util.DlpCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every method creates its helper services per call, so instances can be
 * shared or created freely.
 */
public class AgentJsonService {

    /**
     * Every method logs failures at SEVERE through this logger with the same three-part pattern of
     * class name, method name and exception.
     */
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS = AgentJsonService.class.getName();

    /**
     * Builds the customer-wide agent settings. Any exception is logged and swallowed, and the
     * object is returned holding only the keys put before the failure. For example, if the delay
     * interval parameter is missing or not numeric, parsing throws before any key is put and an
     * empty object is returned.
     */
    public JSONObject getGlobalJson(Long customerID) {
        String sourceMethod = "getGlobalJson";
        JSONObject globalJSON = new JSONObject();
        JSONArray sensitivelabelJsonArray = new JSONArray();
        // Stays 0 when no unit is stored or the stored interval is not positive, so the agent then
        // receives 0 for the collection interval.
        Long interval = 0L;
        try {
            // Each entry of the label map becomes one {labelID, labelName} object, in the map's
            // own iteration order.
            DlpCorpBoundaryConstants.SENSITIVITY_LABEL.forEach((k, v) -> {
                JSONObject jO = new JSONObject();
                jO.put("labelID", k);
                jO.put("labelName", v);
                sensitivelabelJsonArray.put(jO);
            });

            List<JustificationBean> justifications = new DlpSettingService().getActiveJustifications();
            // Replaces a null list with an empty one, since org.json removes a key that is put
            // with a null value and the agent would then get no justificationInfo at all.
            justifications = (justifications == null || justifications.isEmpty()) ? new ArrayList<>() : justifications;
            // The parameter is read as text and parsed here; a failure aborts the rest of the
            // method through the catch below.
            Long delayinterval = Long.parseLong(CustomerParamsHandler.getInstance().getParameterValue("_dlp_delayInterval", customerID));
            globalJSON.put("compressedFileLayerCount", DlpDefaults.FILE_LAYER_COUNT);
            globalJSON.put("fileSizeLimit", DlpDefaults.FILE_SIZE_LIMIT);
            globalJSON.put("filePrintShadowingMaxFileCount", DlpDefaults.FILE_SHADOW_MAX_COUNT);
            globalJSON.put("fingerPrintFileSizeLimit", DlpDefaults.FINGERPRINT_SIZE_LIMIT);
            globalJSON.put("justificationInfo", justifications);
            globalJSON.put("delayInterval", delayinterval);
            globalJSON.put("labelInfo", sensitivelabelJsonArray);
            // The audit setting map supplies the report flag, the retention days and the interval
            // with its unit; missing keys give null values, which org.json drops from the object.
            HashMap<String, Object> map = new EventAuditDataProvider().getEventAuditSetting(customerID);
            globalJSON.put("is_report_enabled", map.get("isReportEnabled"));
            // Collection interval is sent in seconds; units other than hours and seconds are treated as days
            if (map.get("unitOfTime") != null && (Integer.parseInt(map.get("dataCollectionInterval").toString()) > 0)) {
                // Units are compared case-insensitively, so "Hours" and "HOURS" both match.
                if (map.get("unitOfTime").toString().equalsIgnoreCase("hours")) {
                    // Hours to seconds: an interval of 2 hours gives 2 * 60 * 60 = 7200.
                    interval = (Long.parseLong(map.get("dataCollectionInterval").toString()) * 60 * 60);
                } else if (map.get("unitOfTime").toString().equalsIgnoreCase("seconds")) {
                    interval = (Long.parseLong(map.get("dataCollectionInterval").toString()));
                } else {
                    // Any other unit counts as days: an interval of 3 gives 3 * 24 * 60 * 60 =
                    // 259200 seconds.
                    interval = (Long.parseLong(map.get("dataCollectionInterval").toString()) * 24 * 60 * 60);
                }
            }
            globalJSON.put("data_collection_interval", interval);
            globalJSON.put("daysToRetain", map.get("daysToRetain"));
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
        }
        return globalJSON;
    }

    /**
     * Reads the two consent flags as integers. Parsing happens in order, so if the first parameter
     * fails the result is empty, and if only the second fails the result holds just
     * installBrowserExt.
     */
    public JSONObject getConsentSettingJSON(Long customerID) {
        String sourceMethod = "getConsentSettingJSON";
        JSONObject consentSettingJSON = new JSONObject();
        try {
            consentSettingJSON.put("installBrowserExt", Integer.parseInt(CustomerParamsHandler.getInstance().getParameterValue("_dlp_installBrowserExt", customerID)));
            consentSettingJSON.put("emailAuditConsent", Integer.parseInt(CustomerParamsHandler.getInstance().getParameterValue("_dlp_emailAuditConsent", customerID)));
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
        }
        return consentSettingJSON;
    }

    /**
     * Builds the full description of one corporate boundary. If no CorporateBoundary row matches,
     * the id, watermark and emailClient keys are left out, but the domain, application, browser,
     * device and printer lists are still looked up by the same id and added, possibly empty.
     * Exceptions are logged and rethrown.
     */
    public JSONObject getBoundaryJson(Long boundaryID) throws Exception {
        String sourceMethod = "getBoundaryJson";
        JSONObject boundaryJsonObject = new JSONObject();
        try {
            CorpBoundaryService corpBoundaryService = new CorpBoundaryService();
            DataObject boundaryDO = new DlpCommonUtil().getRecord("CorporateBoundary", "BOUNDARY_ID", boundaryID);
            JSONArray jsonArray;
            if (!boundaryDO.isEmpty()) {
                Row row = boundaryDO.getFirstRow("CorporateBoundary");
                boundaryJsonObject.put("boundaryID", row.get("BOUNDARY_ID"));
                JSONObject jsonObject = new JSONObject();
                // enableWatermark is true exactly when the stored watermark text is non-empty; the
                // text itself is sent alongside.
                jsonObject.put("enableWatermark", !((String) row.get("WATERMARK_TEXT")).isEmpty());
                jsonObject.put("text", row.get("WATERMARK_TEXT"));
                // Apart from the text, every watermark setting is a fixed value or a default
                // constant, not read from the row.
                jsonObject.put("fontFamily", "Calibri");
                jsonObject.put("fontSize", DlpDefaults.FONT_SIZE);
                jsonObject.put("bold", DlpDefaults.BOLD);
                jsonObject.put("italic", DlpDefaults.ITALIC);
                jsonObject.put("underline", DlpDefaults.UNDERLINE);
                jsonObject.put("strikethrough", DlpDefaults.STRIKE_THROUGH);
                jsonObject.put("fontColor", "#000000");
                jsonObject.put("transparency", DlpDefaults.TRANSPARENCY);
                jsonObject.put("position", DlpDefaults.POSITION);
                jsonObject.put("angle", DlpDefaults.ANGLE);
                boundaryJsonObject.put("watermarkSettings", jsonObject);
                String emailClient = (String) row.get("CORPORATE_EMAIL");
                JSONArray emailClientArray = new JSONArray();
                // The emailClient array holds zero or one entry: the boundary's CORPORATE_EMAIL
                // when it is not null.
                if (emailClient != null) {
                    emailClientArray.put(emailClient);
                }
                boundaryJsonObject.put("emailClient", emailClientArray);
            }
            jsonArray = new JSONArray();
            // Each email domain becomes an {emailDomainID, emailDomainName} pair; the web domain
            // list below follows the same shape.
            for (EmailDomainBean emailDomain : corpBoundaryService.getEmailDomains(null, boundaryID)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("emailDomainID", emailDomain.getEmailDomainID());
                jsonObject.put("emailDomainName", emailDomain.getEmailDomainVal());
                jsonArray.put(jsonObject);
            }
            boundaryJsonObject.put("emailDomains", jsonArray);
            jsonArray = new JSONArray();
            for (WebDomainBean webDomain : corpBoundaryService.getWebDomains(null, boundaryID)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("webDomainID", webDomain.getWebDomainID());
                jsonObject.put("webDomainName", webDomain.getWebdomainVal());
                jsonArray.put(jsonObject);
            }
            boundaryJsonObject.put("webDomains", jsonArray);
            jsonArray = new JSONArray();
            CorpBoundaryUtil corpBoundaryUtil = new CorpBoundaryUtil();
            // The returned DataObject carries both the ACPProductVendorRel rows and their
            // ACPProductDetails rows, so each product detail is found in memory by PRODUCT_ID
            // without another query.
            DataObject productsDO = corpBoundaryUtil.getApps(null, boundaryID, null);
            if (productsDO != null && !productsDO.isEmpty()) {
                Iterator itr = productsDO.getRows("ACPProductVendorRel");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    // The productID key carries the PRODUCT_VENDOR_ID of the relation row, not the
                    // PRODUCT_ID used to find the name.
                    Long productVendorID = (Long) row.get("PRODUCT_VENDOR_ID");
                    Row productRow = productsDO.getRow("ACPProductDetails", new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), row.get("PRODUCT_ID"), 0));
                    // The name is trimmed before the lookup below, so surrounding whitespace in
                    // the stored name cannot defeat the match.
                    String productName = productRow.get("PRODUCT_NAME").toString().trim();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("productID", productVendorID);
                    // Names listed in WINDOWS_CUSTOM_APPS are sent with an "MS:" prefix; a listed
                    // name "X" is sent as "MS:X", any other name unchanged.
                    if (DlpCorpBoundaryConstants.WINDOWS_CUSTOM_APPS.contains(productName)) {
                        jsonObject.put("productName", "MS:" + productName);
                    } else {
                        jsonObject.put("productName", productName);
                    }
                    jsonArray.put(jsonObject);
                }
            }
            boundaryJsonObject.put("workApplications", jsonArray);
            Set<Long> dlpBrowsersIds = corpBoundaryUtil.getDLPBrowsersForBoundary(boundaryID);
            jsonArray = new JSONArray();
            if (!dlpBrowsersIds.isEmpty()) {
                for (Long dlpBrowsersId : dlpBrowsersIds) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("browserID", dlpBrowsersId);
                    // A browser id missing from DLP_BROWSERS gives a null name, which org.json
                    // drops, leaving only browserID in that entry.
                    jsonObject.put("browserName", DlpBrowserConstants.DLP_BROWSERS.get(dlpBrowsersId));
                    jsonArray.put(jsonObject);
                }
            }
            boundaryJsonObject.put("managedBrowsers", jsonArray);
            jsonArray = new JSONArray();
            JSONArray usbPrinterArray = new JSONArray();
            // Devices are split by type: those with the printer type id go to usbPrinters without
            // a type field, and every other device goes to externalStorageDevices with its
            // deviceTypeID.
            for (DeviceBean device : corpBoundaryService.getDevices(null, boundaryID, null)) {
                JSONObject jsonObject = new JSONObject();
                if (device.getDeviceTypeID().equals(DlpCorpBoundaryConstants.PRINTER_TYPEID)) {
                    jsonObject.put("deviceInstanceID", device.getDeviceInstanceID());
                    jsonObject.put("deviceInstancePath", device.getDeviceInstancePath());
                    usbPrinterArray.put(jsonObject);
                } else {
                    jsonObject.put("deviceInstanceID", device.getDeviceInstanceID());
                    jsonObject.put("deviceInstancePath", device.getDeviceInstancePath());
                    jsonObject.put("deviceTypeID", device.getDeviceTypeID());
                    jsonArray.put(jsonObject);
                }
            }
            boundaryJsonObject.put("usbPrinters", usbPrinterArray);
            boundaryJsonObject.put("externalStorageDevices", jsonArray);
            jsonArray = new JSONArray();
            // Each network printer becomes a {printerID, printerName} pair, completing the
            // boundary document.
            for (NetworkPrinterBean printer : corpBoundaryService.getNetworkPrinter(null, boundaryID)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("printerID", printer.getPrinterID());
                jsonObject.put("printerName", printer.getPrinterName());
                jsonArray.put(jsonObject);
            }
            boundaryJsonObject.put("networkPrinters", jsonArray);
            return boundaryJsonObject;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }

    /**
     * Builds a leak-prevention document: the fixed sensitive label id plus six action values from
     * the stored policy, renamed to agent keys. A key missing from the policy map yields null, so
     * that action is left out of the object. Exceptions are logged and rethrown.
     */
    public JSONObject getLeakPreventionJSON(Long preventionID) throws Exception {
        String sourceMethod = "getLeakPreventionJSON";
        JSONObject preventionJsonObject = new JSONObject();
        try {
            preventionJsonObject.put("labelID", DataClassificationConstants.SENSITIVE_LABEL_ID);
            HashMap<String, Object> leakPreventionMap = new LeakPreventService().getPreventionPolicy(preventionID);
            preventionJsonObject.put("screenCapture", leakPreventionMap.get("screenCaptureAction"));
            preventionJsonObject.put("nativeEmail", leakPreventionMap.get("emailAction"));
            preventionJsonObject.put("webUpload", leakPreventionMap.get("fileUploadAction"));
            preventionJsonObject.put("fileAccess", leakPreventionMap.get("fileAccessAction"));
            preventionJsonObject.put("usbTransfer", leakPreventionMap.get("usbTransferAction"));
            preventionJsonObject.put("filePrint", leakPreventionMap.get("printAction"));
            return preventionJsonObject;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }

    /**
     * Builds the policy manifest that points the agent at the boundary, data group and
     * leak-prevention files and their versions, plus rule dependency files and the policy's flags.
     * Policy details are fetched through a single-element id list. Exceptions are logged and
     * rethrown.
     */
    public JSONObject getDlpPolicyJSON(Long policyID, Long customerID) throws Exception {
        String sourceMethod = "getDlpPolicyJSON";
        JSONObject policyJSON = new JSONObject();
        try {
            List<Long> policyIDs = new ArrayList<>();
            policyIDs.add(policyID);
            DlpPolicyBean policyBean = new DlpPolicyDeployService().getDlpPolicyDetails(policyIDs);
            DLPMetaDataUtil dlpMetaDataUtil = new DLPMetaDataUtil();
            policyJSON.put("policyID", policyBean.getPolicyID());
            // The policy's modified time serves as its version.
            policyJSON.put("version", policyBean.getModifiedTime());
            // getDependencyFileLocation logs and swallows its own failures, so a failed lookup
            // leaves a partial or empty dependency list instead of aborting the manifest.
            policyJSON.put("dependencies", getDependencyFileLocation(policyBean.getPolicyID()));
            JSONObject fieldJSON = new JSONObject();
            fieldJSON.put("corporateBoundaryPath", dlpMetaDataUtil.getFolderPathForCorpBundary(customerID));
            // File names are the id plus ".json"; boundary 12, for example, is referenced as
            // "12.json", with its MODIFIED_TIME as version.
            StringBuffer buffer = new StringBuffer(String.valueOf(policyBean.getBoundaryID())).append(".json");
            Long version = (Long) DBUtil.getValueFromDB("CorporateBoundary", "BOUNDARY_ID", policyBean.getBoundaryID(), "MODIFIED_TIME");
            fieldJSON.put("corporateBoundary", getFileNameVersionJSON(buffer, version));
            policyJSON.put("corporateBoundaryData", fieldJSON);
            fieldJSON = new JSONObject();
            JSONArray fieldArray = new JSONArray();
            fieldJSON.put("dataGroupPath", dlpMetaDataUtil.getFolderPathForDataGroup(customerID));
            // All data groups named in the policy's classification ids are loaded in one IN query;
            // a null or empty result leaves dataGroups as an empty array.
            DataObject dataObject = new DlpCommonUtil().getRecordINCriteria("DataGroup", "DATAGROUP_ID", policyBean.getClassificationIDs().toArray());
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> itr = dataObject.getRows("DataGroup");
                while (itr.hasNext()) {
                    Row row = itr.next();
                    buffer = new StringBuffer(String.valueOf(row.get("DATAGROUP_ID"))).append(".json");
                    // Each data group entry pairs "<DATAGROUP_ID>.json" with that group's
                    // LAST_MODIFIED value as its version.
                    fieldArray.put(getFileNameVersionJSON(buffer, (Long) row.get("LAST_MODIFIED")));
                }
            }
            fieldJSON.put("dataGroups", fieldArray);
            policyJSON.put("dataGroupData", fieldJSON);
            fieldJSON = new JSONObject();
            fieldJSON.put("leakPreventionPath", dlpMetaDataUtil.getFolderPathForLeakPrevention(customerID));
            buffer = new StringBuffer(String.valueOf(policyBean.getLeakPreventionID())).append(".json");
            // The leak-prevention file is versioned by the LeakPrevention row's MODIFIED_TIME, the
            // same way as the boundary file.
            version = (Long) DBUtil.getValueFromDB("LeakPrevention", "PREVENTION_ID", policyBean.getLeakPreventionID(), "MODIFIED_TIME");
            fieldJSON.put("leakPrevention", getFileNameVersionJSON(buffer, version));
            policyJSON.put("leakPreventionData", fieldJSON);

            fieldJSON = new JSONObject();
            // Auto-classification always uses the fixed sensitive label id; the remaining flags
            // are copied straight from the policy bean.
            fieldJSON.put("autoClassificationLabelID", DataClassificationConstants.SENSITIVE_LABEL_ID);
            fieldJSON.put("overRideIfFalsePositive", policyBean.getAutoOverride());
            fieldJSON.put("autoClassifyBoundaryData", policyBean.getAutoClassify());
            fieldJSON.put("blockPreviewPane", policyBean.getPreviewPaneRestriction());
            fieldJSON.put("blockGuestBrowser", policyBean.getGuestBrowserRestriction());
            fieldJSON.put("blockIncognitoBrowser", policyBean.getIncognitoBrowserRestriction());
            fieldJSON.put("enableClipboardRestriction", policyBean.getClipboardRestriction());
            fieldJSON.put("autoClassifyPasswordFiles", policyBean.getPasswordFileRestriction());
            // Always sent as 0; no policy value is consulted.
            fieldJSON.put("unIdentifiedFileFormatsLabelID", 0);
            policyJSON.put("policySettings", fieldJSON);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
        return policyJSON;

    }

    /**
     * Wraps a file name and version into one {fileName, version} object for the manifest. A null
     * version is dropped by org.json, leaving only fileName. JSON errors are logged and rethrown.
     */
    public JSONObject getFileNameVersionJSON(StringBuffer fileName, Long version) throws JSONException {
        String sourceMethod = "getFileNameVersionJSON";
        JSONObject json = new JSONObject();
        try {
            json.put("fileName", fileName);
            json.put("version", version);
        } catch (JSONException exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
        return json;
    }

    /**
     * Builds the classification document for one data group as an array holding a single group
     * object. Predefined categories are added first, then custom categories, with the boolean
     * telling getCategorySummaryJSON which rule tables to read. If the DataObject is empty, the
     * group holds only an empty category array and no labelID. Exceptions are logged and rethrown.
     */
    public JSONObject getDataGroupJSON(Long dataGroupId, Long customerId) throws Exception {
        String sourceMethod = "getDataGroupJSON";
        JSONObject dataClassificationJSON = new JSONObject();
        try {
            JSONObject classificationGroupJSON = new JSONObject();
            JSONArray categorySummaryJSONArray = new JSONArray();
            DataObject dataGroupDO = new DataClassificationUtil().getDataGroup(dataGroupId, customerId, true, true);
            if (!dataGroupDO.isEmpty()) {
                // Takes the first DataGroup row; its LABEL_ID becomes the group's label.
                Row dataGroupRow = dataGroupDO.getRow("DataGroup");
                classificationGroupJSON.put("labelID", dataGroupRow.get("LABEL_ID"));
                Iterator dataCategoryIterator = dataGroupDO.getRows("DataCategory");
                while (dataCategoryIterator.hasNext()) {
                    Row categoryRow = (Row) dataCategoryIterator.next();
                    categorySummaryJSONArray.put(getCategorySummaryJSON(dataGroupDO, categoryRow, dataGroupId, true));
                }
                Iterator customDataCategoryIterator = dataGroupDO.getRows("CustomDataCategory");
                while (customDataCategoryIterator.hasNext()) {
                    Row categoryRow = (Row) customDataCategoryIterator.next();
                    categorySummaryJSONArray.put(getCategorySummaryJSON(dataGroupDO, categoryRow, dataGroupId, false));
                }
            }
            classificationGroupJSON.put("category", categorySummaryJSONArray);
            JSONArray classificationGroupJSONArray = new JSONArray();
            classificationGroupJSONArray.put(classificationGroupJSON);
            dataClassificationJSON.put("classificationGroups", classificationGroupJSONArray);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
        return dataClassificationJSON;
    }

    /**
     * Summarises one category and its rules using only rows already in the data group DataObject,
     * so no further queries run. The table names are resolved from isPredefinedRule, which lets
     * the same code serve predefined and custom categories. A rule id mapped to the category but
     * absent from the rule table throws, and that fails the whole data group document.
     */
    private JSONObject getCategorySummaryJSON(DataObject dataGroupDO, Row categoryRow, Long dataGroupId, boolean isPredefinedRule) throws Exception {
        DataClassificationUtil dUtil = new DataClassificationUtil();
        String dataRuleTable = dUtil.getDataRuleTableOrColumnName("DataRules", isPredefinedRule);
        String regexTable = dUtil.getDataRuleTableOrColumnName("RegexRules", isPredefinedRule);
        String dictionaryTable = dUtil.getDataRuleTableOrColumnName("DictionaryWords", isPredefinedRule);
        String keywordTable = dUtil.getDataRuleTableOrColumnName("KeywordRules", isPredefinedRule);
        String fingerPrintTable = dUtil.getDataRuleTableOrColumnName("FingerPrintDocumentRules", isPredefinedRule);
        String fileExtensionTable = dUtil.getDataRuleTableOrColumnName("FileExtensionRules", isPredefinedRule);
        String dataCategoryMapTable = dUtil.getDataRuleTableOrColumnName("DataCategoryToRuleRel", isPredefinedRule);
        JSONObject categorySummaryJSON = new JSONObject();
        Long categoryId = (Long) categoryRow.get("DATACATEGORY_ID");
        categorySummaryJSON.put("categoryID", categoryId);
        categorySummaryJSON.put("categoryName", categoryRow.get("DATACATEGORY_NAME"));
        JSONArray dataRuleSummaryJSONArray = new JSONArray();
        // Rule ids come from the category-to-rule mapping rows whose DATACATEGORY_ID equals this
        // category.
        List<Long> dataRuleIdList = DBUtil.getColumnValuesAsList(
                dataGroupDO.getRows(dataCategoryMapTable, new Criteria(new Column(dataCategoryMapTable, "DATACATEGORY_ID"), categoryId, QueryConstants.EQUAL))
                , "DATARULE_ID");
        for (Long dataRuleId : dataRuleIdList) {
            JSONObject dataRuleSummaryJSON = new JSONObject();
            Row dataRuleRow = dataGroupDO.getRow(dataRuleTable, new Criteria(new Column(dataRuleTable, "DATARULE_ID"), dataRuleId, QueryConstants.EQUAL));
            if (dataRuleRow == null) {
                throw new Exception("No dataRule Found");
            }
            dataRuleSummaryJSON.put("ruleID", dataRuleId);
            dataRuleSummaryJSON.put("ruleName", dataRuleRow.get("DATARULE_NAME"));
            // The group-specific row matches both this group and this rule; its NO_OF_OCCURRENCES
            // overrides the rule default when present. For example, a rule default of 5 with a
            // group value of 2 sends 2, and a group value of null sends 5.
            Row customOccurrenceRow = dataGroupDO.getRow(
                    "DataGroupToRuleRel", new Criteria(new Column("DataGroupToRuleRel", "DATAGROUP_ID"), dataGroupId, QueryConstants.EQUAL)
                            .and(new Criteria(new Column("DataGroupToRuleRel", "DATARULE_ID"), dataRuleId, QueryConstants.EQUAL))
            );
            if (customOccurrenceRow != null && customOccurrenceRow.get("NO_OF_OCCURRENCES") != null) {
                dataRuleSummaryJSON.put("occurrenceCountThreshold", customOccurrenceRow.get("NO_OF_OCCURRENCES"));
            } else {
                dataRuleSummaryJSON.put("occurrenceCountThreshold", dataRuleRow.get("NO_OF_OCCURRENCES"));
            }

            // The sub-rule type decides which extra key the rule carries: regex with
            // dictionaryWords, keyword, fingerPrint, fileExtensionsToBeMarked, or otherwise an
            // empty exactFileMatching object.
            int dataSubRuleId = (int) dataRuleRow.get("DATASUB_RULE_TYPEID");
            dataRuleSummaryJSON.put("subRuleTypeId", dataSubRuleId);
            if (dataSubRuleId == DataClassificationConstants.REGEX_SUBRULE_TYPE) {
                JSONArray regexSubRuleJSONArray = new JSONArray();
                // Each regex row becomes an {regexID, regexPattern, priority} entry; the priority
                // is passed on as stored and the list is not sorted by it.
                Iterator regexSubRuleIterator = dataGroupDO.getRows(regexTable, new Criteria(new Column(regexTable, "DATARULE_ID"), dataRuleId, QueryConstants.EQUAL));
                while (regexSubRuleIterator.hasNext()) {
                    JSONObject regexSubRuleJSON = new JSONObject();
                    Row regexRow = (Row) regexSubRuleIterator.next();
                    regexSubRuleJSON.put("regexID", regexRow.get("REGEX_ID"));
                    regexSubRuleJSON.put("regexPattern", regexRow.get("REGEX_VALUE"));
                    regexSubRuleJSON.put("priority", regexRow.get("PRIORITY"));
                    regexSubRuleJSONArray.put(regexSubRuleJSON);
                }
                dataRuleSummaryJSON.put("regex", regexSubRuleJSONArray);

                Iterator dictionaryWordIterator = dataGroupDO.getRows(dictionaryTable, new Criteria(new Column(dictionaryTable, "DATARULE_ID"), dataRuleId, QueryConstants.EQUAL));
                // Dictionary words for the same rule are sent as a plain string list beside the
                // regex list.
                ArrayList<String> dictionaryWordsList = (ArrayList<String>) DBUtil.getColumnValuesAsList(dictionaryWordIterator, "DICTIONARY_WORD");
                dataRuleSummaryJSON.put("dictionaryWords", dictionaryWordsList);
            } else if (dataSubRuleId == DataClassificationConstants.KEYWORD_SUBRULE_TYPE) {
                Iterator keywordIterator = dataGroupDO.getRows(keywordTable, new Criteria(new Column(keywordTable, "DATARULE_ID"), dataRuleId, QueryConstants.EQUAL));
                // Only the first keyword row is used; with none, the rule carries no keyword key.
                if (keywordIterator.hasNext()) {
                    Row keywordRow = (Row) keywordIterator.next();
                    JSONObject keywordSubRuleJSON = new JSONObject();
                    keywordSubRuleJSON.put("keywordFileName", keywordRow.get("KEYWORD_FILE_LOCATION"));
                    keywordSubRuleJSON.put("caseSensitive", keywordRow.get("CASE_SENSITIVE"));
                    dataRuleSummaryJSON.put("keyword", keywordSubRuleJSON);
                }
            } else if (dataSubRuleId == DataClassificationConstants.FINGERPRINT_SUBRULE_TYPE) {
                Iterator fingerPrintIterator = dataGroupDO.getRows(fingerPrintTable, new Criteria(new Column(fingerPrintTable, "DATARULE_ID"), dataRuleId, QueryConstants.EQUAL));
                // Only the first fingerprint row is used; with none, the rule carries no
                // fingerPrint key.
                if (fingerPrintIterator.hasNext()) {
                    Row fingerPrintRow = (Row) fingerPrintIterator.next();
                    JSONObject fingerPrintSubRuleJSON = new JSONObject();
                    fingerPrintSubRuleJSON.put("fileName", fingerPrintRow.get("FINGERPRINT_FILE_LOCATION"));
                    dataRuleSummaryJSON.put("fingerPrint", fingerPrintSubRuleJSON);
                }

            } else if (dataSubRuleId == DataClassificationConstants.FILE_EXTENSION_SUBRULE_TYPE) {
                Iterator fileExtensionIterator = dataGroupDO.getRows(fileExtensionTable, new Criteria(new Column(fileExtensionTable, "DATARULE_ID"), dataRuleId, QueryConstants.EQUAL));
                // File extension values for the rule are sent as a plain string list.
                ArrayList<String> fileExtensionList = (ArrayList<String>) DBUtil.getColumnValuesAsList(fileExtensionIterator, "FILE_EXTENSION_VALUE");
                dataRuleSummaryJSON.put("fileExtensionsToBeMarked", fileExtensionList);
            } else {
                // Any sub-rule type not matched above gets an empty exactFileMatching object, so
                // the rule still carries a type-specific key.
                JSONObject exactFileMatchingJSON = new JSONObject();
                dataRuleSummaryJSON.put("exactFileMatching", exactFileMatchingJSON);
            }
            dataRuleSummaryJSONArray.put(dataRuleSummaryJSON);
        }
        categorySummaryJSON.put("categoryRules", dataRuleSummaryJSONArray);
        return categorySummaryJSON;
    }

    /**
     * Lists the keyword and fingerprint files that a policy's rules depend on. It collects the
     * policy's rule ids, runs the query for their dependent file locations, and adds one
     * {filePath, version} entry per keyword or fingerprint row, using LAST_MODIFIED as version.
     * Rows of any other sub-rule type are skipped. Despite the declared exception, failures are
     * logged and whatever was collected so far is returned.
     */
    public List<JSONObject> getDependencyFileLocation(Long policyId) throws DataAccessException {
        String sourceMethod = "getDependencyFileLocation";
        List<JSONObject> dependencyJSONList = new ArrayList<>();
        try {
            DataClassificationUtil dataClassificationUtil = new DataClassificationUtil();
            List<Long> dataRuleIds = dataClassificationUtil.getDataRuleIdsForPolicyId(policyId);
            SelectQuery sQ = dataClassificationUtil.getRuleDependentFileLocations(dataRuleIds, null);
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sQ);

            while (ds.next()) {

                // The sub-rule type selects which location column supplies the file path.
                int subRuleType = (int) ds.getValue("DATASUB_RULE_TYPEID");

                if (subRuleType == DataClassificationConstants.KEYWORD_SUBRULE_TYPE) {

                    dependencyJSONList.add(
                            new JSONObject()
                                    .put("filePath", ds.getValue("KEYWORD_FILE_LOCATION"))
                                    .put("version", ds.getValue("LAST_MODIFIED"))
                    );
                } else if (subRuleType == DataClassificationConstants.FINGERPRINT_SUBRULE_TYPE) {

                    dependencyJSONList.add(
                            new JSONObject()
                                    .put("filePath", ds.getValue("FINGERPRINT_FILE_LOCATION"))
                                    .put("version", ds.getValue("LAST_MODIFIED"))
                    );
                }
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
        }
        return dependencyJSONList;
    }

    /**
     * Lists every DLPMetaRepository row returned by the lookup as a JSON object whose keys repeat
     * the column names as-is. Exceptions are logged and rethrown.
     */
    public JSONArray getDLPMetaRepoJson() throws Exception {
        String sourceMethod = "getDLPMetaRepoJson";
        JSONArray dlpMetaRepoJSONArray = new JSONArray();
        try {
            Iterator dlpMetaRepo = new DlpCommonUtil().getRecord("DLPMetaRepository", null, null).getRows("DLPMetaRepository");
            while (dlpMetaRepo.hasNext()) {
                Row dlpMetaRepoRow = (Row) dlpMetaRepo.next();
                JSONObject dlpMetaRepoJO = new JSONObject();
                dlpMetaRepoJO.put("DLP_META_ID", dlpMetaRepoRow.get("DLP_META_ID"));
                dlpMetaRepoJO.put("METADATA_FILE_PATH", dlpMetaRepoRow.get("METADATA_FILE_PATH"));
                dlpMetaRepoJO.put("METADATA_FILE_NAME", dlpMetaRepoRow.get("METADATA_FILE_NAME"));
                dlpMetaRepoJO.put("METADATA_GROUP_ID", dlpMetaRepoRow.get("METADATA_GROUP_ID"));
                dlpMetaRepoJO.put("METADATA_VERSION", dlpMetaRepoRow.get("METADATA_VERSION"));
                dlpMetaRepoJO.put("CUSTOMER_ID", dlpMetaRepoRow.get("CUSTOMER_ID"));
                dlpMetaRepoJSONArray.put(dlpMetaRepoJO);
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
        return dlpMetaRepoJSONArray;
    }

}
