/*
 * Processes queued policy events for custom groups, namely association, modification and
 * de-association, chosen by the queue data type. Each payload carries policyID, cgID and a
 * properties object. Each handler resolves the group's name and category, finds the group's
 * computers on the supported platforms, updates resource-policy rows where needed, writes
 * event-log and one-line log entries, and ends with false-positive tuning through
 * DlpFPListenerDataProcessor. Logging comes before tuning, so a tuning failure is only logged as a
 * warning after the success entry has been written. DLP_POLICY_MODIFY, the constant policyModify
 * handles, is the same one data-group changes pass to DlpPolicyHandler.
 */
package com.me.smp.dlp.core.service.listernerDataProcessor;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.smp.common.collections.SMPPolicyDataProviderCore;
import com.me.smp.common.util.SMPResourceUtil;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpListenerConstants;
import com.me.smp.dlp.core.util.DlpCommonUtil;
import com.me.smp.dlp.core.util.DlpOneLineLogUtil;
import com.me.smp.dlp.core.util.DlpResourcePolicyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DlpPolicyListenerDataProcessor extends DCQueueDataProcessor {
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS = DlpPolicyListenerDataProcessor.class.getName();

    @Override
    public void processData(DCQueueData qData) {
        try {
            int dataType = qData.queueDataType;
            DlpPolicyListenerDataProcessor.LOGGER.log(Level.INFO, "DlpCBListenerDataProcessor: {0},{1}", new Object[]{dataType, qData.queueData});
            switch (dataType) {
                case DlpListenerConstants.DLP_POLICY_ASSOCIATE: {
                    final JSONObject jsonObject = (JSONObject) qData.queueData;
                    this.policyAssociate(jsonObject);
                    break;
                }
                case DlpListenerConstants.DLP_POLICY_MODIFY: {
                    final JSONObject jsonObject = (JSONObject) qData.queueData;
                    this.policyModify(jsonObject);
                    break;
                }
                case DlpListenerConstants.DLP_POLICY_DEASSOCIATE: {
                    final JSONObject jsonObject = (JSONObject) qData.queueData;
                    this.policyDeAssociate(jsonObject);
                    break;
                }
            }
        }
        catch (Exception ex) {
            DlpPolicyListenerDataProcessor.LOGGER.log(Level.WARNING, "DlpPolicyListenerDataProcessor processData Exception", ex);
        }
    }

    /**
     * A null payload is ignored. Otherwise logs creation success for the group, then tunes
     * boundary false positives for the group's computers on the supported platforms, attributing
     * the change to the acting user.
     */
    public void policyAssociate(final JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        try {
            Long policyID = jsonObject.getLong("policyID");
            Long customGroupID = jsonObject.getLong("cgID");
            Long customerID = jsonObject.getLong("customerID");
            Properties dlpProps = new DlpCommonUtil().jsonToProp((JSONObject) jsonObject.get("properties"));
            // The casts expect these properties to be stored as Long and String; any other type
            // throws ClassCastException, which the catch below logs.
            final Long policyCreatedTime = (Long) dlpProps.get("performedTime");
            final String loginName = (String) dlpProps.get("userName");
            final Long handledBy = (Long) dlpProps.get("userID");
            final SMPResourceUtil smpResourceUtil = new SMPResourceUtil();
            final HashMap<String,Object> cgDetails = smpResourceUtil.getGroupData(customGroupID);
            final String customGroupName = cgDetails.get("NAME").toString();
            // The group category is passed to getComputersForCG below to select the group's
            // computers.
            final Integer cgCategory= (Integer) cgDetails.get("GROUP_CATEGORY");
            DlpPolicyListenerDataProcessor.LOGGER.log(Level.INFO, "Going to affect false positives for cgID {0}", new Object[]{customGroupID});
            DCEventLogUtil.getInstance().addEvent(40000, loginName, null, "smp.dlp.eventlog.policy_creation_success", customGroupName, Boolean.TRUE);
            DlpOneLineLogUtil.policyLog(customGroupID, customGroupName, policyID, "POLICY_CREATION_SUCCESS");

            List<Long> resourceIDs = smpResourceUtil.getComputersForCG(customGroupID, cgCategory, Arrays.asList(DlpConstants.DLP_SUPPORTED_PLATFORM), customerID);
            new DlpFPListenerDataProcessor().updateFPBoundariesForCG(policyID, customGroupID, handledBy, resourceIDs);
        }
        catch (Exception ex) {
            DlpPolicyListenerDataProcessor.LOGGER.log(Level.WARNING, "DlpPolicyListenerDataProcessor :: Method :: policyAssociate :: Exception", ex);
        }
    }

    /**
     * Updates policy metadata, rewrites resource-policy rows for resource-triggered updates, logs
     * the modification and re-tunes false positives unless the invokedBy check below excludes it.
     */
    public void policyModify(final JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        try {
            Long policyID = jsonObject.getLong("policyID");
            Long customGroupID = jsonObject.getLong("cgID");
            Long customerID = jsonObject.getLong("customerID");
            Properties dlpProps = new DlpCommonUtil().jsonToProp((JSONObject) jsonObject.get("properties"));
            final Long policyModifiedTime = (Long) dlpProps.get("performedTime");
            Long policyModifiedBy = (Long) dlpProps.get("userID");
            final String loginName = (String) dlpProps.get("userName");
            final SMPResourceUtil smpResourceUtil = new SMPResourceUtil();
            final HashMap<String,Object> cgDetails = smpResourceUtil.getGroupData(customGroupID);
            final String customGroupName = cgDetails.get("NAME").toString();
            final Integer cgCategory= (Integer) cgDetails.get("GROUP_CATEGORY");
            // Metadata is only updated when a user ID is present. Payloads without one, such as
            // those from data-group syncs, leave the policy's recorded modifier unchanged.
            if(policyModifiedBy!=null) {
                new SMPPolicyDataProviderCore().updatePolicyMeta(policyID,policyModifiedTime,policyModifiedBy);
            }
            // The ResourcePolicyUpdate marker set by dgModified triggers rewriting each computer's
            // row with the value 12, the modified time and the remarks. In that case remarks must
            // be present, or toString throws.
            if(dlpProps.containsKey("event") && dlpProps.get("event").equals("ResourcePolicyUpdate")) {
                List<Long> resourceIDs = smpResourceUtil.getComputersForCG(customGroupID, cgCategory, Arrays.asList(DlpConstants.DLP_SUPPORTED_PLATFORM), customerID);
                new DlpResourcePolicyUtil().addOrUpdateResourceAssociatedToPolicy(resourceIDs,policyID, Integer.valueOf(12),policyModifiedTime,dlpProps.get("remarks").toString());
            }
            DCEventLogUtil.getInstance().addEvent(40002, loginName, null, "smp.dlp.eventlog.policy_update_success", customGroupName, Boolean.TRUE);
            DlpOneLineLogUtil.policyLog(customGroupID, customGroupName, policyID, "POLICY_MODIFICATION_SUCCESS");
            // Tuning is skipped only when invokedBy equals the Integer 2. Because equals compares
            // against a boxed Integer, a Long 2 would not match and tuning would run. Boundaries
            // are tuned before rules, so if boundary tuning throws, rule tuning is skipped.
            if(!dlpProps.containsKey("invokedBy") || (dlpProps.containsKey("invokedBy") && !dlpProps.get("invokedBy").equals(2))) {
                DlpFPListenerDataProcessor dlpFPListenerDataProcessor = new DlpFPListenerDataProcessor();
                dlpFPListenerDataProcessor.updateFPBoundariesForCG(policyID, customGroupID, policyModifiedBy, null);
                dlpFPListenerDataProcessor.updateFPRulesForCG(customGroupID, policyModifiedBy, policyID);
            }
        }
        catch (Exception ex) {
            DlpPolicyListenerDataProcessor.LOGGER.log(Level.WARNING, "DlpPolicyListenerDataProcessor :: Method :: policyModify :: Exception", ex);
        }
    }

    /**
     * Unlike the other handlers, this one takes the customer from CustomerInfoUtil and the group's
     * name and category from ResourceDataProvider lookups. It removes this policy's rows for the
     * group's computers, logs the deletion, then updates false positives for the policy with no
     * resource list. A null userID falls back to the system user inside that call.
     */
    public void policyDeAssociate(final JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        try {
            Long policyID = jsonObject.getLong("policyID");
            Long customGroupID = jsonObject.getLong("cgID");
            Properties dlpProps = new DlpCommonUtil().jsonToProp((JSONObject) jsonObject.get("properties"));
            final String loginName = (String) dlpProps.get("userName");
            final Long userID = (Long) dlpProps.get("userID");
            final String customGroupName = ResourceDataProvider.getResourceName(customGroupID);
            final Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            // The fully qualified name selects the SMP ResourceDataProvider, not the framework one
            // imported above.
            int cgCategoryID = com.me.smp.common.dataprovider.ResourceDataProvider.getCGCategoryID(customGroupID, customerID);
            final List<Long> computerList = new SMPResourceUtil().getComputersForCG(customGroupID, cgCategoryID, Arrays.asList(DlpConstants.DLP_SUPPORTED_PLATFORM),customerID);
            // deleteExistingResourcePolicies takes a list, so the single policy ID is wrapped in
            // one.
            List<Long> policyIDs = new ArrayList<Long>();
            policyIDs.add(policyID);
            new DlpResourcePolicyUtil().deleteExistingResourcePolicies(computerList,policyIDs);
            DCEventLogUtil.getInstance().addEvent(40004, loginName, null, "smp.dlp.eventlog.policy_delete_success", customGroupName, true);
            DlpOneLineLogUtil.policyLog(customGroupID, customGroupName, policyID, "POLICY_DELETE_SUCCESS");
            new DlpFPListenerDataProcessor().updateFPonPolicyOrResourceDelete(policyID, null, userID);
        }
        catch (Exception ex) {
            DlpPolicyListenerDataProcessor.LOGGER.log(Level.WARNING, "DlpPolicyListenerDataProcessor :: Method :: policyDeAssociate :: Exception", ex);
        }
    }

}
