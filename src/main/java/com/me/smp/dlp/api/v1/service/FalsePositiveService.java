/*
 * Serves the DLP false-positive screens: it reads false-positive counts and reported items for
 * corporate boundaries and data-classification rules, turns them into API beans, and applies the
 * tuning actions a user chooses. Read methods pass work to the FP util classes and map their rows
 * or maps onto beans. The corporate-boundary and rule update methods first validate the action,
 * then record the tuning through the utils, then write event-log and one-line log entries. On
 * approval or tuning they also update the onboarding status, and corporate-boundary approval fires
 * boundary listeners. The class holds no per-instance state, and each method builds its own helper
 * objects.
 */
package com.me.smp.dlp.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.api.v1.model.CustomGroupBean;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.dlp.api.v1.model.CorpBoundaryFPBean;
import com.me.smp.dlp.api.v1.model.CorpBoundaryFPForTypeBean;
import com.me.smp.dlp.api.v1.model.DataClassFPBean;
import com.me.smp.dlp.api.v1.model.DeviceBean;
import com.me.smp.dlp.api.v1.model.EmailBean;
import com.me.smp.dlp.api.v1.model.EmailDomainBean;
import com.me.smp.dlp.api.v1.model.FalsePositiveModuleBean;
import com.me.smp.dlp.api.v1.model.FalsePositiveRuleBean;
import com.me.smp.dlp.api.v1.model.FalsePositiveRuleWrapperBean;
import com.me.smp.dlp.api.v1.model.NetworkPrinterBean;
import com.me.smp.dlp.api.v1.model.OverrideAduitBean;
import com.me.smp.dlp.api.v1.model.WebDomainBean;
import com.me.smp.dlp.api.v1.model.helpermodel.DataClassResourceBean;
import com.me.smp.dlp.api.v1.model.helpermodel.DataGroupDetailBean;
import com.me.smp.dlp.api.v1.model.helpermodel.DestinationBean;
import com.me.smp.dlp.api.v1.model.helpermodel.FalsePositiveRuleInfoBean;
import com.me.smp.dlp.core.constants.DlpEventReportConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;
import com.me.smp.dlp.core.constants.DlpListenerConstants;
import com.me.smp.dlp.core.listener.corpboundary.CorpBoundaryEvent;
import com.me.smp.dlp.core.listener.corpboundary.CorpBoundaryHandler;
import com.me.smp.dlp.core.util.CorpBoundaryFPUtil;
import com.me.smp.dlp.core.util.DataClassificationFPUtil;
import com.me.smp.dlp.core.util.DataClassificationUtil;
import com.me.smp.dlp.core.util.DlpCGResourceUtil;
import com.me.smp.dlp.core.util.DlpOneLineLogUtil;
import com.me.smp.dlp.core.util.DlpPolicyUtil;
import com.me.smp.dlp.core.util.FalsePositiveUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * Stateless facade; callers can create an instance per request because every method creates its
 * own util and service objects.
 */
public class FalsePositiveService {

    /**
     * Shared DLP logger; catch blocks log at SEVERE with the class name, a method label and the
     * exception. All except getEmailDetail then rethrow the exception.
     */
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    /**
     * Passed as the first parameter of every SEVERE log record so entries can be traced back to
     * this class.
     */
    private static final String SOURCE_CLASS = FalsePositiveService.class.getName();

    /**
     * Turns each override-audit row into a bean in row order: element3 is the display name,
     * element2 the justification filter (Long) and element1 the count (Integer). A value of any
     * other type fails the cast with ClassCastException.
     */
    public List<OverrideAduitBean> getOverrides(Long customGroupID, Long customerID) throws Exception {
        List<OverrideAduitBean> overrideAudit = new ArrayList<>();
        List<Map<String, Object>> overrideAudits = new FalsePositiveUtil().getOverrideAudits(customGroupID, customerID);
        for (Map<String, Object> element : overrideAudits) {
            OverrideAduitBean overrideAduitBean = new OverrideAduitBean();
            overrideAduitBean.setDisplayName((String) element.get("element3"));
            overrideAduitBean.setJustificationFilter((Long) element.get("element2"));
            overrideAduitBean.setCount((Integer) element.get("element1"));
            overrideAudit.add(overrideAduitBean);
        }
        return overrideAudit;
    }

    /**
     * Builds one bean per boundary type returned by the util, pairing its ID and false-positive
     * count with a localized name. Output order follows the map's key iteration.
     */
    public List<CorpBoundaryFPBean> getCorpBoundaryFalsePositives(Long customGroupID, Long customerID) throws Exception {
        final String sourceMethod = "getCorpBoundaryFalsePositives";
        List<CorpBoundaryFPBean> list = new ArrayList<>();
        try {
            Map<Long, Integer> corpBoundMap = new CorpBoundaryFPUtil().getCorpBoundaryFalsePositive(customGroupID, customerID);
            CorpBoundaryFPBean corpBoundaryFPBean = null;
            for (Long boundaryTypeID : corpBoundMap.keySet()) {
                String boundaryTypeName = null;

                // Five known type IDs pick a localized label; an ID matching none of them still
                // produces a bean, but with a null name.
                if (boundaryTypeID.equals(DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID)) {
                    boundaryTypeName = I18N.getMsg("smp.dlp.boundary.webdomains");
                } else if (boundaryTypeID.equals(DlpFalsePositiveConstants.CB_DEVICE_ID)) {
                    boundaryTypeName = I18N.getMsg("smp.dlp.boundary.stoarge.devices");
                } else if (boundaryTypeID.equals(DlpFalsePositiveConstants.CB_NET_PRINTER_ID)) {
                    boundaryTypeName = I18N.getMsg("smp.dlp.boundary.networkprinters");
                } else if (boundaryTypeID.equals(DlpFalsePositiveConstants.CB_USB_PRINTER_ID)) {
                    boundaryTypeName = I18N.getMsg("smp.dlp.boundary.usbprinters");
                } else if (boundaryTypeID.equals(DlpFalsePositiveConstants.CB_EMAIL_ID)) {
                    boundaryTypeName = I18N.getMsg("smp.dlp.boundary.emaildomains");
                }
                corpBoundaryFPBean = new CorpBoundaryFPBean();
                corpBoundaryFPBean.setBoundaryTypeID(boundaryTypeID);
                corpBoundaryFPBean.setBoundaryTypeName(boundaryTypeName);
                corpBoundaryFPBean.setFalsePositiveCount(corpBoundMap.get(boundaryTypeID));
                list.add(corpBoundaryFPBean);
            }
            return list;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }

    /**
     * Returns, for one boundary type, the values already in the group's corporate boundary plus
     * the values reported as false positives. A null type returns an empty bean without querying
     * anything.
     */
    public CorpBoundaryFPForTypeBean getFalsePositiveBoundaries(Long customGroupID, Long bondaryTypeID, Long customerID) throws Exception {
        final String sourceMethod = "getCorpBoundFPforType";
        CorpBoundaryFPForTypeBean corpBoundaryFPBean = new CorpBoundaryFPForTypeBean();
        if (bondaryTypeID == null) {
            return corpBoundaryFPBean;
        }
        try {
            Long corpBoundaryId = null;
            // The lookup uses the DLP module's policies for the group, and only the first
            // corporate boundary ID is kept. With no policies corpBoundaryId stays null, so
            // alreadyAssociated is empty, but the reported values are still queried below.
            List<Long> polictIDs = new SMPPolicyDataProvider().getPolicyIDAssociatedToGroup(customGroupID, "DataLossPrevention", customerID);
            if (polictIDs != null && polictIDs.size() != 0) {
                corpBoundaryId = new DlpPolicyUtil().getCorpBoundaryIDs(polictIDs).get(0);
            }
            List<String> associated = new ArrayList<>();
            String boundaryTypeName =null;
            CorpBoundaryService corpBoundaryService = new CorpBoundaryService();

            if (bondaryTypeID.equals(DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID)) {
                boundaryTypeName = I18N.getMsg("smp.dlp.boundary.webdomains");
                if (corpBoundaryId != null) {
                    List<WebDomainBean> list = corpBoundaryService.getWebDomains(null, corpBoundaryId);
                    for (WebDomainBean i : list) {
                        associated.add(i.getWebdomainVal());
                    }
                }
            } else if (bondaryTypeID.equals(DlpFalsePositiveConstants.CB_DEVICE_ID)) {
                boundaryTypeName = I18N.getMsg("smp.dlp.boundary.stoarge.devices");
                if (corpBoundaryId != null) {
                    // Storage devices and USB printers come from the same getDevices list and are
                    // split by ONLY_DEVICES. Types in that set count as storage devices here;
                    // types outside it count as USB printers in the branch below.
                    List<DeviceBean> list = corpBoundaryService.getDevices(null, corpBoundaryId, null);
                    for (DeviceBean i : list) {
                        if (DlpFalsePositiveConstants.ONLY_DEVICES.contains(i.getDeviceTypeID())) {
                            associated.add(i.getDeviceInstancePath());
                        }
                    }
                }
            } else if (bondaryTypeID.equals(DlpFalsePositiveConstants.CB_NET_PRINTER_ID)) {
                boundaryTypeName = I18N.getMsg("smp.dlp.boundary.networkprinters");
                if (corpBoundaryId != null) {
                    List<NetworkPrinterBean> list = corpBoundaryService.getNetworkPrinter(null, corpBoundaryId);
                    for (NetworkPrinterBean i : list) {
                        associated.add(i.getPrinterName());
                    }
                }
            } else if (bondaryTypeID.equals(DlpFalsePositiveConstants.CB_USB_PRINTER_ID)) {
                boundaryTypeName = I18N.getMsg("smp.dlp.boundary.usbprinters");
                if (corpBoundaryId != null) {
                    List<DeviceBean> list = corpBoundaryService.getDevices(null, corpBoundaryId, null);
                    for (DeviceBean i : list) {
                        // Inverse of the storage-device filter, so together the two branches
                        // partition the device list by type.
                        if (!DlpFalsePositiveConstants.ONLY_DEVICES.contains(i.getDeviceTypeID())) {
                            associated.add(i.getDeviceInstancePath());
                        }
                    }
                }
            } else  if (bondaryTypeID.equals(DlpFalsePositiveConstants.CB_EMAIL_ID)){
                boundaryTypeName = I18N.getMsg("smp.dlp.boundary.emaildomains");
                if (corpBoundaryId != null) {
                    List<EmailDomainBean> emailDomains = corpBoundaryService.getEmailDomains(null, corpBoundaryId);
                    for (EmailDomainBean emailDomain : emailDomains) {
                        associated.add(emailDomain.getEmailDomainVal());
                    }
                }
            } else {
                // An unrecognised type is logged and rethrown by the catch below, so the caller
                // never receives a half-filled bean.
                throw new Exception("Invalid Boundary Type");
            }


            corpBoundaryFPBean.setBoundaryTypeName(boundaryTypeName);
            corpBoundaryFPBean.setBoundaryType(bondaryTypeID);
            corpBoundaryFPBean.setAlreadyAssociated(associated);
            // The two lists come from the same query with different approval statuses:
            // self-overridden first, then pending approval.
            List<DestinationBean> selfOverridden = getFPCorpBoundaryValues(customGroupID, bondaryTypeID, DlpFalsePositiveConstants.SELF_OVERRIDDEN, customerID);
            List<DestinationBean> pendingApproval = getFPCorpBoundaryValues(customGroupID, bondaryTypeID, DlpFalsePositiveConstants.APPROVAL_PENDING, customerID);

            corpBoundaryFPBean.setSelfApproved(selfOverridden);
            corpBoundaryFPBean.setPendingApproval(pendingApproval);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
        return corpBoundaryFPBean;
    }

    /**
     * Converts the util's value-to-count map into one DestinationBean per entry. An empty map
     * yields an empty list. There is no try/catch here, so failures reach the caller unlogged.
     */
    public List<DestinationBean> getFPCorpBoundaryValues(Long customGroupID, Long boundaryType, Long approvalStatus, Long customerID) {
        List<DestinationBean> list = new ArrayList<>();
        Map<String, Integer> boundaryMap = new CorpBoundaryFPUtil().getCorpBoundaryValuesforType(customGroupID, boundaryType, approvalStatus, customerID);
        for (Map.Entry<String, Integer> entry : boundaryMap.entrySet()) {
            DestinationBean destinationBean = new DestinationBean();
            destinationBean.setValue(entry.getKey());
            destinationBean.setCount(entry.getValue());
            list.add(destinationBean);
        }
        return list;
    }

    /**
     * Applies an approve or ignore decision to the listed values of one boundary type. Validation
     * runs first, then the boundary update (approve only), then the false-positive status update,
     * then the follow-up that matches the action.
     */
    public void updateCorpBoundary(List<Long> policyIds, CorpBoundaryFPForTypeBean corpBoundaryFPForTypeBean, List<Long> corpBoundaryIDs, Long customerID, Long userId, String loginName) throws Exception {
        final Long actionType = corpBoundaryFPForTypeBean.getActionType();
        Long boundaryType = corpBoundaryFPForTypeBean.getBoundaryType();
        List<String> boundaryValuesList = corpBoundaryFPForTypeBean.getBoundaryValues();

        // Only types in TUNING_VALID_BOUNDARIES can be tuned; any other type is rejected as
        // INVALID_DATA before anything is written.
        if (!DlpFalsePositiveConstants.TUNING_VALID_BOUNDARIES.contains(boundaryType)) {
            throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Tuning invalid boundary type");
        }
        // The action must be APPROVED_ACTION or IGNORED_ACTION, and at least one value is
        // required. For example, IGNORED_ACTION with ["a.com"] passes, while a null action or an
        // empty value list throws INVALID_DATA.
        if (actionType == null || boundaryValuesList.size() == 0 || (!actionType.equals(DlpFalsePositiveConstants.APPROVED_ACTION) && !actionType.equals(DlpFalsePositiveConstants.IGNORED_ACTION))) {
            throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Invalid Corporate Boundary Tuning Action");
        }
        DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
        CorpBoundaryFPUtil corpBoundaryFPUtil = new CorpBoundaryFPUtil();
        if (actionType.equals(DlpFalsePositiveConstants.APPROVED_ACTION)) {
            // Event 40012 and the one-line log mark the start of approval before the values are
            // added to the boundary.
            dcEventLogUtil.addEvent(40012, loginName, null, "smp.dlp.eventlog.pt_cb_initiated", corpBoundaryFPForTypeBean.getBoundaryTypeName(), true);
            DlpOneLineLogUtil.policyTuningCBLog(corpBoundaryFPForTypeBean.getBoundaryTypeName(), "PT_CB_INITIATED");
            // Only the first corporate boundary ID receives the approved values, while the
            // listeners below fire for every ID in corpBoundaryIDs.
            corpBoundaryFPUtil.updateCorpBoundary(corpBoundaryIDs.get(0), boundaryType, boundaryValuesList, customerID);
        }
        // Email-domain false positives are updated through their own util method using the policy
        // ID list. Other types go through updateCorpBoundaryFP, which takes a null first argument
        // and the policy IDs as an array.
        if (boundaryType.equals(DlpFalsePositiveConstants.CB_EMAIL_ID)) {
            corpBoundaryFPUtil.updateEmailDomainFP(policyIds, userId, boundaryValuesList, actionType);
        } else {
            corpBoundaryFPUtil.updateCorpBoundaryFP(null, userId, boundaryValuesList, actionType, policyIds.toArray(new Long[0]));
        }
        // Approval updates the user's policy-tuning onboarding status and notifies boundary
        // listeners. Ignoring only writes event 40014 and the matching one-line log.
        if (actionType.equals(DlpFalsePositiveConstants.APPROVED_ACTION)) {
            new DlpOnboardService().updatePolicyTuningOnboardStatus(userId);
            invokeCorpBoundaryListeners(userId, corpBoundaryIDs, customerID);
        } else {
            dcEventLogUtil.addEvent(40014, loginName, null, "smp.dlp.eventlog.pt_cb_ignored", corpBoundaryFPForTypeBean.getBoundaryTypeName(), true);
            DlpOneLineLogUtil.policyTuningCBLog(corpBoundaryFPForTypeBean.getBoundaryTypeName(), "PT_CB_IGNORED");
        }
    }

    /**
     * Fires a CORP_BOUNDARY_MODIFIED event for each boundary ID, in list order. One Properties
     * object, with a single timestamp, the user ID, the current login name and invokedBy 2, is
     * shared by every event. An empty list fires nothing.
     */
    public void invokeCorpBoundaryListeners(Long userId, List<Long> corpBoundaryIds, Long customerID) throws Exception {
        Long currentTime = System.currentTimeMillis();
        Properties props = new Properties();
        props.put("performedTime", currentTime);
        props.put("userID", userId);
        props.put("userName", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
        props.put("invokedBy", 2);
        for (Long corpBoundaryId : corpBoundaryIds) {
            CorpBoundaryEvent corpBoundaryEvent = new CorpBoundaryEvent(corpBoundaryId, customerID, props);
            new CorpBoundaryHandler().invokeCorpBoundaryListeners(corpBoundaryEvent, DlpListenerConstants.CORP_BOUNDARY_MODIFIED);
        }
    }

    /**
     * Groups rule false positives into at most two wrappers, "contentBased" and then
     * "contextBased". A group with no entries is left out, so the result holds zero, one or two
     * wrappers.
     */
    public List<FalsePositiveRuleWrapperBean> getFalsePositiveRules(Long customGroupID, Long customerID) throws Exception {
        final String sourceMethod = "getFalsePositiveRules";
        Map<String, Object> contextMap = new HashMap<>();
        List<FalsePositiveRuleWrapperBean> result = new ArrayList<>();
        List<FalsePositiveRuleBean> contentBased = new ArrayList<>();
        List<FalsePositiveRuleBean> contextBased = new ArrayList<>();
        try {
            DataClassificationFPUtil dataClassificationFPUtil = new DataClassificationFPUtil();
            List<Map<String, Object>> dataClassifications = dataClassificationFPUtil.getContentRulesFalsePositives(customGroupID, customerID);
            for (Map<String, Object> element : dataClassifications) {
                FalsePositiveRuleBean falsePositiveRuleBean = new FalsePositiveRuleBean();
                falsePositiveRuleBean.setRuleID((Long) element.get("ruleId"));
                falsePositiveRuleBean.setName((String) element.get("name"));
                falsePositiveRuleBean.setFalsePositiveCount((Integer) element.get("count"));
                // The literal 1 is autoboxed to Integer, so customRule is true only when "type"
                // holds Integer 1. A null, 0 or a Long 1 gives false.
                falsePositiveRuleBean.setCustomRule((element.get("type") != null && element.get("type").equals(1)));
                falsePositiveRuleBean.setSubRuleType((Integer) element.get("subRuleType"));
                contentBased.add(falsePositiveRuleBean);
            }
            // Context rules come back as a name-to-count map. Their beans carry only the name and
            // count and no rule ID, customRule or subRuleType.
            contextMap = dataClassificationFPUtil.getContextRulesFalsePositives(customGroupID, customerID);
            for (String key : contextMap.keySet()) {
                FalsePositiveRuleBean falsePositiveRuleBean = new FalsePositiveRuleBean();
                falsePositiveRuleBean.setName(key);
                falsePositiveRuleBean.setFalsePositiveCount((Integer) contextMap.get(key));
                contextBased.add(falsePositiveRuleBean);
            }
            if (!contentBased.isEmpty()) {
                FalsePositiveRuleWrapperBean contentBasedBean = new FalsePositiveRuleWrapperBean();
                contentBasedBean.setName("contentBased");
                contentBasedBean.setRuleDetails(contentBased);
                result.add(contentBasedBean);
            }
            if (!contextBased.isEmpty()) {
                FalsePositiveRuleWrapperBean contextBasedBean = new FalsePositiveRuleWrapperBean();
                contextBasedBean.setName("contextBased");
                contextBasedBean.setRuleDetails(contextBased);
                result.add(contextBasedBean);
            }
            return result;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }

    }

    /**
     * Content view: passes the rule ID and null source types, so getFPReportedResources fills
     * occurrence counts. Rule details come from DataClassificationService.
     */
    public DataClassFPBean getContentFalsePositives(long customGroupID, long ruleID, long customerID) throws Exception {
        final String sourceMethod = "getDataClassificationFPforRuleId";
        DataClassFPBean dataClassFPBean = new DataClassFPBean();

        try {
            // The "overridden" and "approvalPending" keys must match the keys written in
            // getFPReportedResources.
            Map<String, List<DataClassResourceBean>> fpReportedMap = getFPReportedResources(customGroupID, ruleID, null, customerID);
            List<DataClassResourceBean> selfOverriddenDataClass = fpReportedMap.get("overridden");
            List<DataClassResourceBean> pendingApprovedDataClass = fpReportedMap.get("approvalPending");
            dataClassFPBean.setSelfApproved(selfOverriddenDataClass);
            dataClassFPBean.setPendingApproval(pendingApprovedDataClass);
            dataClassFPBean.setRuleInfo(new DataClassificationService().getRuleInfo(ruleID, customGroupID));
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
        return dataClassFPBean;
    }

    /**
     * Context view: the rule ID is null and source types are derived from the group name, so rows
     * carry a source name instead of an occurrence count. The rule info holds only that group
     * name.
     */
    public DataClassFPBean getContextFalsePositives(Long customGroupID, String sourceGroup, Long customerID) throws Exception {
        final String sourceMethod = "getContextFalsePositives";
        DataClassFPBean dataClassFPBean = new DataClassFPBean();
        // Runs before the try, so a failure here propagates without the SEVERE log entry.
        List<Long> sourceTypes = getSourceTypes(sourceGroup);
        try {
            Map<String, List<DataClassResourceBean>> fpReportedMap = getFPReportedResources(customGroupID, null, sourceTypes, customerID);
            List<DataClassResourceBean> selfOverriddenDataClass = fpReportedMap.get("overridden");
            List<DataClassResourceBean> pendingApprovedDataClass = fpReportedMap.get("approvalPending");
            dataClassFPBean.setSelfApproved(selfOverriddenDataClass);
            dataClassFPBean.setPendingApproval(pendingApprovedDataClass);
            dataClassFPBean.setRuleInfo(new FalsePositiveRuleInfoBean());
            dataClassFPBean.getRuleInfo().setDataRuleName(sourceGroup);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
        return dataClassFPBean;
    }

    /**
     * Runs the reported-resources query on its own connection and sorts each row into the
     * overridden or pending-approval list. Both keys are put into the result even when there are
     * no rows. The finally block closes the DataSet and then the connection, on success and on
     * failure.
     */
    public Map<String, List<DataClassResourceBean>> getFPReportedResources(Long customGroupID, Long ruleID, List<Long> sourceTypes, Long customerID) throws Exception {
        final String sourceMethod = "getFPReportedResources";
        DataSet dataSet = null;
        Connection conn = null;
        List<DataClassResourceBean> overridden = new ArrayList<>();
        List<DataClassResourceBean> pendingApproval = new ArrayList<>();
        Map<String, List<DataClassResourceBean>> result = new HashMap<>();
        try {
            SelectQuery selectQuery = new DataClassificationFPUtil().getFPReportedResourcesDO(customGroupID, ruleID, sourceTypes, customerID);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, conn);
            if (dataSet != null) {
                while (dataSet.next()) {
                    DataClassResourceBean resourceBean = new DataClassResourceBean();
                    String fileName =  (String) dataSet.getValue("FILE_NAME");
                    resourceBean.setResourceName((String) dataSet.getValue("NAME"));
                    resourceBean.setEventTime((Long) dataSet.getValue("EVENT_TIME"));
                    // A rule ID selects the occurrence count. Otherwise, File Extension Rules rows
                    // take DATARULE_NAME as source name and other source groups take SOURCE_VALUE.
                    // When the source type list is empty, neither field is set.
                    if (ruleID != null) {
                        resourceBean.setOccurrenceCount((Long) dataSet.getValue("NO_OF_OCCURRENCES"));
                    } else if (!sourceTypes.isEmpty()) {
                        if(sourceTypes.contains(DlpEventReportConstants.EXTENSION_MATCH)) {
                            resourceBean.setSourceName((String) dataSet.getValue("DATARULE_NAME"));
                        } else {
                            resourceBean.setSourceName((String) dataSet.getValue("SOURCE_VALUE"));
                        }
                    }
                    // Email rows become card type 1 with the header fields. In FILE_NAME,
                    // "<email_body>" only sets the body-sensitive flag and leaves the file name
                    // unset, and "<email_subject>" is replaced by a localized label. Any other
                    // name is taken as the file name.
                    if (dataSet.getValue("BOUNDARY_TYPE").equals(DlpFalsePositiveConstants.CB_EMAIL_ID)) {
                        resourceBean.setCardType(1);
                        resourceBean.setFrom((String) dataSet.getValue("EMAIL_FROM"));
                        resourceBean.setTo((String)dataSet.getValue("EMAIL_TO"));
                        resourceBean.setCc((String)dataSet.getValue("EMAIL_CC"));
                        resourceBean.setBcc((String)dataSet.getValue("EMAIL_BCC"));
                        resourceBean.setSubject((String) dataSet.getValue("EMAIL_SUBJECT"));
                        if(fileName.equals("<email_body>")){
                            resourceBean.setEmailBodySensitive(true);
                        } else if(fileName.equals("<email_subject>")) {
                            resourceBean.setFileName(I18N.getMsg("smp.dlp.transformer.email.subject"));
                        }else{
                            resourceBean.setFileName(fileName);
                        }
                    } else {
                        // Non-email rows are card type 0 and keep the raw FILE_NAME.
                        resourceBean.setCardType(0);
                        resourceBean.setFileName(fileName);
                    }
                    // Only SELF_OVERRIDDEN rows count as overridden; any other override type falls
                    // into the pending-approval list.
                    if (dataSet.getValue("OVERRIDE_TYPE").equals(DlpFalsePositiveConstants.SELF_OVERRIDDEN)) {
                        resourceBean.setOverridden(true);
                        overridden.add(resourceBean);
                    } else {
                        resourceBean.setOverridden(false);
                        pendingApproval.add(resourceBean);
                    }
                }
            }
            result.put("overridden", overridden);
            result.put("approvalPending", pendingApproval);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return result;
    }

    /**
     * Checks run in a fixed order: user scope over the data groups (UNAUTHORIZED), then the
     * action, then data-group association with the rule. Only then is the tuning recorded,
     * followed by logging and onboarding.
     */
    public void updateFalsePositiveRule(DataClassFPBean dataClassFPBean, Long userId, Long customerID, String loginName, String ruleName, Long customGroupID, Boolean isAdmin) throws Exception {
        final String sourceMethod = "updateFalsePositiveRule";
        Long currentTime = System.currentTimeMillis();
        try {
            Long actionType = dataClassFPBean.getActionType();
            Long ruleID = dataClassFPBean.getRuleInfo().getDataRuleId();
            List<Long> dataGroupIDs = this.filterDataGroupIds(dataClassFPBean.getRuleInfo().getDataGroups());
            if (!new DlpCGResourceUtil().validateScopeForUser(userId, dataGroupIDs, isAdmin)) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
            }
            // Accepted actions are RULE_TUNED, REMOVE_RULE, IGNORED_ACTION and REPORT_DCME;
            // anything else, or null, is INVALID_DATA.
            if (actionType == null || (!actionType.equals(DlpFalsePositiveConstants.RULE_TUNED) && !actionType.equals(DlpFalsePositiveConstants.REMOVE_RULE)
                    && !actionType.equals(DlpFalsePositiveConstants.IGNORED_ACTION) && !actionType.equals(DlpFalsePositiveConstants.REPORT_DCME))) {
                throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Invalid Data Classification Tuning Action");
            }
            // For a rule, every requested data group ID must be a key of the association map. For
            // example, keys {5, 7} with a request for [5, 9] is rejected. A null map skips the
            // check.
            if(ruleID != null) {
                HashMap<Long, Long> map = (new DataClassificationService()).getAssociatedDataGroupIds(Collections.singletonList(ruleID));
                if (map != null && !map.keySet().containsAll(dataGroupIDs)) {
                    throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Few DataGroup Ids are not associated to the rule ID");
                }
            }
            List<Long> customGroupIDs = this.filterCustomGroupIds(dataClassFPBean.getRuleInfo().getCustomGroups());
            // No custom groups in the request means the tuning applies to the group from the call.
            if (customGroupIDs.isEmpty()) {
                customGroupIDs.add(customGroupID);
            }
            Long occurrenceCount = dataClassFPBean.getRuleInfo().getNoOfOccurrence();
            // An occurrence threshold is passed only when the occurrence changed and the sub-rule
            // did not. For example, occurrence modified, sub-rule not, and a count of 10 passes
            // 10; if the sub-rule also changed, null is passed.
            Long tuningCount = dataClassFPBean.isOccurrenceModified() && !dataClassFPBean.isSubRuleModified() ? occurrenceCount : null;
            // Only the five known group names give source types, so a content rule name usually
            // yields an empty list here.
            List<Long> sourceTypes = getSourceTypes(ruleName);
            DataClassificationFPUtil dataClassificationFPUtil = new DataClassificationFPUtil();
            dataClassificationFPUtil.tuneFalsePositiveRule(customGroupIDs, userId, ruleID, actionType, currentTime, tuningCount, sourceTypes, customerID);
            // Non-ignore actions on a rule write event 40015 and update the rule. The boolean
            // argument is true for REMOVE_RULE and REPORT_DCME and false for RULE_TUNED. The else
            // branch, with event 40017, covers IGNORED_ACTION and every action where ruleID is
            // null.
            if (!actionType.equals(DlpFalsePositiveConstants.IGNORED_ACTION) && ruleID != null) {
                DCEventLogUtil.getInstance().addEvent(40015, loginName, null, "smp.dlp.eventlog.pt_rule_initiated", ruleName, true);
                DlpOneLineLogUtil.policyTuningRuleLog(ruleName, "PT_RULE_INITIATED");
                new DataClassificationService().updateFalsePositiveRule(dataClassFPBean.getRuleInfo(), !actionType.equals(DlpFalsePositiveConstants.RULE_TUNED), occurrenceCount, dataGroupIDs, userId, customerID, currentTime);
                // The mail is sent only for REPORT_DCME on a predefined rule; custom rules never
                // send it.
                if (actionType.equals(DlpFalsePositiveConstants.REPORT_DCME) && new DataClassificationUtil().isPredefinedRule(ruleID)) {
                    dataClassificationFPUtil.triggerMailToME(ruleID);
                }
            } else {
                DCEventLogUtil.getInstance().addEvent(40017, loginName, null, "smp.dlp.eventlog.pt_rule_ignored", ruleName, true);
                DlpOneLineLogUtil.policyTuningRuleLog(ruleName, "PT_RULE_IGNORED");
            }
            // Onboarding progress is recorded only for RULE_TUNED, whether or not a rule ID was
            // given.
            if (actionType.equals(DlpFalsePositiveConstants.RULE_TUNED)) {
                new DlpOnboardService().updatePolicyTuningOnboardStatus(userId);
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }

    /**
     * Converts each data group's ID with Long.valueOf, keeping list order; an empty list yields an
     * empty list.
     */
    private List<Long> filterDataGroupIds(List<DataGroupDetailBean> dataGroups) {
        List<Long> dataGroupIds = new ArrayList<>();
        for (DataGroupDetailBean bean : dataGroups) {
            dataGroupIds.add(Long.valueOf(bean.getDataGroupId()));
        }
        return dataGroupIds;
    }

    /**
     * Collects each custom group's resource ID in order. An empty result triggers the fallback to
     * the call's group in updateFalsePositiveRule.
     */
    private List<Long> filterCustomGroupIds(List<CustomGroupBean> customGroups) {
        List<Long> customGroupIDs = new ArrayList<>();
        for (CustomGroupBean bean : customGroups) {
            customGroupIDs.add(bean.getResourceID());
        }
        return customGroupIDs;
    }

    /**
     * Maps five exact, case-sensitive group names to source-type constants. "Email Domains" and
     * "Work Domains" map to two types each, and the other three to one. Any other name gives an
     * empty list.
     */
    private List<Long> getSourceTypes(String sourceGroup) {
        List<Long> sourceTypes = new ArrayList<>();
        if (sourceGroup.equals("Email Domains")) {
            sourceTypes.add(DlpEventReportConstants.OUTLOOK_APPLICATION_SOURCE);
            sourceTypes.add(DlpEventReportConstants.OUTLOOK_CLIPBOARD_SOURCE);
        } else if (sourceGroup.equals("Work Domains")) {
            sourceTypes.add(DlpEventReportConstants.WORK_DOMAIN_SOURCE);
            sourceTypes.add(DlpEventReportConstants.WORK_DOMAIN_CLIPBOARD_SOURCE);
        } else if (sourceGroup.equals("Enterprise Apps")) {
            sourceTypes.add(DlpEventReportConstants.WORK_APPLICATION_SOURCE);
        } else if(sourceGroup.equals("File Extension Rules")) {
            sourceTypes.add(DlpEventReportConstants.EXTENSION_MATCH);
        } else if(sourceGroup.equals("Password-Protected File")) {
            sourceTypes.add(DlpEventReportConstants.PASSWORD_FILE_SOURCE);
        }
        return sourceTypes;
    }

    /**
     * Returns the two false-positive counts and whether the user has already been marked as
     * educated. The flag comes from the per-user customer parameter as it was read, before any
     * write below.
     */
    public FalsePositiveModuleBean getFPModuleDetails(Long customGroupID, Long userID, Long customerID) throws Exception {
        final String sourceMethod = "getFPModuleDetails";
        Integer fpCBcount;
        Integer fpDCcount;
        Boolean userEducated;
        try {
            fpCBcount = new CorpBoundaryFPUtil().getCorpBoundFPCount(customGroupID);
            fpDCcount = new DataClassificationFPUtil().getDataClassFPCount(customGroupID);
            String paramValue = CustomerParamsHandler.getInstance().getParameterValue("_dlp_FP_USER_" + userID, customerID);
            userEducated = (paramValue != null && (paramValue.equals("true")));
            // Writes "true" when the user is not yet marked or either count is positive. For
            // example, a first visit with counts 0 and 0 returns false and stores true. The next
            // visit returns true and writes nothing.
            if (!userEducated || fpCBcount > 0 || fpDCcount > 0) {
                CustomerParamsHandler.getInstance().addOrUpdateParameter("_dlp_FP_USER_" + userID, "true", customerID);
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
        return new FalsePositiveModuleBean(fpCBcount, fpDCcount, userEducated);
    }

    /**
     * Loads one email event and fills the bean from its EmailDLP and Resource rows. An empty
     * DataObject returns a bean with only defaults and no detail ID. Exceptions are logged and
     * swallowed, so the caller may get a partly filled bean.
     */
    public EmailBean getEmailDetail(Long detailID) {
        final String sourceMethod = "getEmailDlPDetails";
        EmailBean emailBean = new EmailBean();
        try {
            DataObject dataObject = new FalsePositiveUtil().getEmailDlPDetails(detailID);
            if (!dataObject.isEmpty()) {
                Row emailRow = dataObject.getFirstRow("EmailDLP");
                Row resourceRow = dataObject.getFirstRow("Resource");
                emailBean.setDetailID(detailID);
                emailBean.setResourceName((String) resourceRow.get("NAME"));
                emailBean.setFrom((String) emailRow.get("EMAIL_FROM"));
                emailBean.setTo((String) emailRow.get("EMAIL_TO"));
                emailBean.setBcc((String) emailRow.get("EMAIL_BCC"));
                emailBean.setCc((String) emailRow.get("EMAIL_CC"));
                emailBean.setSubject((String) emailRow.get("EMAIL_SUBJECT"));
                emailBean.setBody((String) emailRow.get("EMAIL_BODY"));
                emailBean.setEmailSentBy((String) emailRow.get("USER"));
                emailBean.setEmailSentTime((Long) emailRow.get("EMAIL_SENT_TIME"));
                // Attachments are stored as a ", "-separated string. For example, "a.pdf, b.doc"
                // becomes ["a.pdf", "b.doc"], and an empty string becomes an empty list.
                // Arrays.asList returns a fixed-size list.
                String attachments = (String) emailRow.get("ATTACHMENTS");
                if (attachments.isEmpty()) {
                    emailBean.setAttachment(new ArrayList<>());
                } else {
                    emailBean.setAttachment(Arrays.asList(attachments.split(", ")));

                }
                // ALLOWED, BLOCKED and OVERRIDE_SELF get their own labels; any other event type is
                // labelled as a reported false positive.
                Long status = (Long) emailRow.get("EVENT_TYPE");
                if (status.equals(DlpFalsePositiveConstants.ALLOWED)) {
                    emailBean.setEmailStatus(I18N.getMsg("smp.dlp.allowed"));
                } else if (status.equals(DlpFalsePositiveConstants.BLOCKED)) {
                    emailBean.setEmailStatus(I18N.getMsg("smp.dlp.blocked"));
                } else if (status.equals(DlpFalsePositiveConstants.OVERRIDE_SELF)) {
                    emailBean.setEmailStatus(I18N.getMsg("smp.dlp.self.override"));
                } else {
                    emailBean.setEmailStatus(I18N.getMsg("smp.dlp.report.fp.reported"));
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
        }
        return emailBean;
    }
}
