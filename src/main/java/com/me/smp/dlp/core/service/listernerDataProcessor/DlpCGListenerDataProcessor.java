/*
 * Reacts to queued custom-group, computer and domain events for data loss prevention. processData
 * parses the payload into a JSONObject and routes it by type. A custom-group change refreshes the
 * group's collection metadata and target version, syncs collection files, updates the status of
 * each linked policy, and passes removed resources on for cleanup. Domain events record the domain
 * against the customer's dynamic-group collections and regenerate group metadata. Computer events
 * delete or create resource-policy entries as a machine leaves or joins management. Each handler
 * catches and logs its own exceptions.
 */
package com.me.smp.dlp.core.service.listernerDataProcessor;

import com.adventnet.i18n.I18N;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.ResourceDataProvider;
import com.me.smp.common.util.SMPDataProviderUtil;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpListenerConstants;
import com.me.smp.dlp.core.filehandling.DLPMetaDataUtil;
import com.me.smp.dlp.core.filehandling.DlpCollnFileHandling;
import com.me.smp.dlp.core.service.DlpFileSyncService;
import com.me.smp.dlp.core.service.handler.DlpConfigHandler;
import com.me.smp.dlp.core.util.DlpCommonUtil;
import com.me.smp.dlp.core.util.DlpResourcePolicyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DlpCGListenerDataProcessor extends DCQueueDataProcessor {
    
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

    /**
     * Upper bound on how many removed resources cgModified hands on in one call: a count of 10000
     * is processed, while 10001 is only logged.
     */
    public static final int DEFAULT_INDEX = 10000;


    public void processData(final DCQueueData qData) {
        try {
            int dataType = qData.queueDataType;
            // The payload is rebuilt from its string form, so any queued object whose toString
            // yields JSON text is accepted; a parse failure is caught and logged below.
            JSONObject jsonObject = SyMUtil.convertStringToJSONObject(qData.queueData.toString());
            LOGGER.log(Level.INFO, "DlpCGListenerDataProcessor: {0},{1}", new Object[]{dataType, qData.queueData});
            // The four computer events share one handler and the two domain events another, each
            // given the type so it can branch; every other type is ignored.
            switch (dataType) {
                case DlpListenerConstants.CG_MODIFIED_LISTNER:
                    cgModified(jsonObject);
                    break;
                case DlpListenerConstants.COMPUTER_ADDED:
                case DlpListenerConstants.COMPUTER_MANAGED:
                case DlpListenerConstants.COMPUTER_NOT_MANAGED:
                case DlpListenerConstants.COMPUTER_DELETED:
                    computerAddedOrManaged(jsonObject,dataType);
                    break;
                case DlpListenerConstants.DOMAIN_ADDED:
                case DlpListenerConstants.DOMAIN_MANAGED:
                    domainAddedOrManaged(jsonObject,dataType);
                    break;
                default:
                    break;
            }
        } catch (final Exception ex) {
            LOGGER.log(Level.WARNING, "DlpCGListenerDataProcessor processData Exception", ex);
        }
    }

    /**
     * Method executes modify operations of custom group in specific by updating file.
     *
     * @param jsonObject Contains the custom group properties such as the custom group id and the user id.
     */
    private void cgModified(JSONObject jsonObject) {
        // The time is taken once so the metadata update and the policy status updates carry the
        // same modification time.
        Long modifiedTime = SyMUtil.getCurrentTime();
        try {
            if(jsonObject == null){
                return;
            }
            // A missing group or user ID becomes 0 instead of failing.
            Long customGroupID = (jsonObject.has("customGroupID") && jsonObject.get("customGroupID") != null) ?
                    Long.parseLong(jsonObject.get("customGroupID").toString()) : 0L;
            Long userID = (jsonObject.has("userID") && jsonObject.get("userID") != null) ?
                    Long.parseLong(jsonObject.get("userID").toString()) : 0L;
            List<Long> collectionIds = new ArrayList();
            List<Long> policyIDs = new ArrayList();
            SMPPolicyDataProvider smpPolicyDataProvider = new SMPPolicyDataProvider();
            Long customerID = ResourceDataProvider.getCustomerIdForResource(customGroupID);
            Integer cgCategoryID =ResourceDataProvider.getCGCategoryID(customGroupID,customerID);
            // The collection ID is added to the list whatever its value, but policy IDs are looked
            // up only when it is positive. A group with no collection therefore leaves policyIDs
            // empty, which skips the file sync and the status updates below.
            Long collectionId = smpPolicyDataProvider.getCollectionIDAssociatedToGroup(customGroupID,"DataLossPrevention");
            collectionIds.add(collectionId);
            if(collectionId > 0){
                policyIDs = smpPolicyDataProvider.getPolicyIDAssociatedToGroup(customGroupID,"DataLossPrevention",customerID);
            }
            Properties cgProperties = new DlpCommonUtil().jsonToProp(jsonObject);
            cgProperties.setProperty("modifiedTime",modifiedTime.toString());
            // The metadata and target version updates run on every modification, independent of
            // whether any policy is linked.
            DLPApiFactoryProvider.getDLPMetaDataApi().updateCollectionMetaDataDuringCGModify(collectionId,customerID,cgProperties);
            DLPApiFactoryProvider.getDLPMetaDataApi().updateTargetVersion(collectionId,Boolean.FALSE,Boolean.FALSE);
            if(!policyIDs.isEmpty() && !collectionIds.isEmpty()) {
                new DlpFileSyncService().invokeCGCollnFileUpdationAsync(customerID, policyIDs,
                        collectionIds);
            }
            // When domains were removed, each name in removedDomains becomes a key with an empty
            // resource list, with duplicates collapsing into one key. The group metadata is then
            // regenerated with the same fixed apply, platform and target values that
            // domainAddedOrManaged uses. The casts require jsonToProp to keep the Boolean and
            // String[] types.
            if(cgProperties.containsKey("domainRemoved") && (boolean) cgProperties.get("domainRemoved")){
                Integer applyType = 2;
                Integer platFormID = 1;
                Integer targetType = 1;
                HashMap<String,List<Long>> domainResourceMap = new HashMap<>();
                List<String> removedDomainList = new ArrayList();
                if (cgProperties.containsKey("removedDomains")) {
                    String[] strArray = (String[]) cgProperties.get("removedDomains");
                    removedDomainList = Arrays.asList(strArray);
                }
                for(String domainName: removedDomainList){
                    if(!domainResourceMap.containsKey(domainName)){
                        domainResourceMap.put(domainName, new ArrayList<>());
                    }
                }

                new DlpCollnFileHandling().generateDLPMetaCG(customerID, domainResourceMap, targetType, applyType, platFormID, DlpConstants.DLP);
            }

            // These keys are added after the metadata update, so only the policy status updates
            // and the removed-resource lookup see them. performedTime is stored as a Long, whereas
            // modifiedTime above is a String.
            cgProperties.put("performedTime",modifiedTime);
            cgProperties.put("customerID",customerID);
            cgProperties.put("cgCategoryID",cgCategoryID);

            DlpResourcePolicyUtil dlpResourcePolicyUtil = new DlpResourcePolicyUtil();
            for(Long policyID: policyIDs){
                dlpResourcePolicyUtil.updatePolicyStatusWhenCGModified(policyID,cgProperties);
            }
            // The removal flag is read from the original JSON, not from cgProperties; without it
            // the method ends after the status updates.
            if ((!jsonObject.has("resourcesRemoved")) || (!(boolean) jsonObject.get("resourcesRemoved"))) {
                return;
            }
            List<Long> removedResources = dlpResourcePolicyUtil.getResourcesToDelete(cgProperties);
            int resSize = removedResources.size();
            if(resSize <= DEFAULT_INDEX) {
                // The removed resources are passed with no policy IDs and with the user ID from
                // the event.
                new DlpFPListenerDataProcessor().updateFPonPolicyOrResourceDelete(null, removedResources.toArray(new Long[0]), userID);
            }else{
                LOGGER.log(Level.INFO, "Default array limit exceeded.Unable to process : {0}", new Object[]{resSize});
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"DlpCGListenerDataProcessor : customGroupModified, Exception :: ",e);
        }
    }

    /**
     * Records a domain's NetBIOS name from resource_props against the customer's dynamic
     * custom-group collections, then regenerates group metadata. HAS_MANAGED_COMPUTERS defaults to
     * false when absent.
     */
    private void domainAddedOrManaged(final JSONObject jsonObject,final Integer eventType) {
        try {
            JSONObject resourcePropJson = (JSONObject) jsonObject.get("resource_props");
            String netBiasName = (String) resourcePropJson.get("DOMAIN_NETBIOS_NAME");
            boolean hasManagedComp=resourcePropJson.has("HAS_MANAGED_COMPUTERS")?resourcePropJson.getBoolean("HAS_MANAGED_COMPUTERS"):Boolean.FALSE;
            Integer applyType = 2;
            Integer platFormID = 1;
            Integer targetType = 1;
            Long customerID =  Long.valueOf(jsonObject.get("customer_Id").toString());
            List<HashMap<String, Object>> collectionIdList = new SMPPolicyDataProvider().getCollectionIDsForDynamicCGs(customerID, "DataLossPrevention");
            HashMap<String, List<Long>> allDomainResourceMap = new HashMap<>();
            // The map holds this one domain with an empty resource list before the check below, so
            // generation there depends only on the other conditions.
            allDomainResourceMap.put(netBiasName, new ArrayList<>());
            for (HashMap<String, Object> collectionIdMap : collectionIdList) {
                Long collectionId = (Long) collectionIdMap.get("COLLECTION_ID");
                // Collection metadata is added only for DOMAIN_ADDED with managed computers and a
                // positive collection ID; for DOMAIN_MANAGED the loop body does nothing.
                if(eventType == DlpListenerConstants.DOMAIN_ADDED && hasManagedComp
                        && collectionId != null && collectionId>0L) {
                    Set<String> domainResourceSet = new HashSet<>();
                    String collnDataDirPath = new DLPMetaDataUtil().getCollnFolderPath(customerID,collectionId);
                    if (netBiasName != null && !domainResourceSet.contains(netBiasName)) {
                        domainResourceSet.add(netBiasName);
                        new DlpConfigHandler().addorUpdateCollectionMetaData(collectionId,collnDataDirPath,netBiasName);
                    }
                }
            }
            // DOMAIN_MANAGED always regenerates the group metadata. DOMAIN_ADDED does so only when
            // the customer has at least one dynamic-group collection and the domain has managed
            // computers.
            if((!collectionIdList.isEmpty() && !allDomainResourceMap.isEmpty() && hasManagedComp) || eventType == DlpListenerConstants.DOMAIN_MANAGED){
                new DlpCollnFileHandling().generateDLPMetaCG(customerID,allDomainResourceMap, targetType, applyType, platFormID, DlpConstants.DLP);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in DLP domainAddedOrManaged Impl:: ", e);
        }
    }

    /**
     * Keeps resource-policy records in step with a computer's management state. Switch case labels
     * are distinct, so COMPUTER_ADDED matches neither branch below and does nothing here.
     */
    private void computerAddedOrManaged(final JSONObject jsonObject, final Integer eventType){
        List<Long> resourceIDs = new ArrayList<>();
        Long currentTime = System.currentTimeMillis();
        try {
            Long resourceId = Long.valueOf(jsonObject.get("resource_Id").toString());
            resourceIDs.add(resourceId);
            DlpResourcePolicyUtil dlpResourcePolicyUtil = new DlpResourcePolicyUtil();
            // For an unmanaged or deleted computer, the existing resource policies are removed
            // first. updateFPonPolicyOrResourceDelete is then called for that single resource, and
            // the detail resource-policy row is deleted last.
            if (eventType == DlpListenerConstants.COMPUTER_NOT_MANAGED || eventType == DlpListenerConstants.COMPUTER_DELETED) {
                dlpResourcePolicyUtil.deleteExistingResourcePolicies(resourceIDs,null);
                new DlpFPListenerDataProcessor().updateFPonPolicyOrResourceDelete(null, new Long[]{resourceId}, null);
                dlpResourcePolicyUtil.deleteDetailResPolicy(resourceId);
            }
            else if (eventType == DlpListenerConstants.COMPUTER_MANAGED && new SMPDataProviderUtil().getPlatFormIdForResource(resourceId) == 1) {
                List<Long> policyIds = new SMPPolicyDataProvider().getPolicyIdsAssociatedWithResource(resourceId, "DataLossPrevention");
                dlpResourcePolicyUtil.addOrUpdateResourceAssociatedToPolicy(resourceId, policyIds, 12, currentTime, I18N.getMsg("smp.dlp.policystatus.newlyaddeddevice"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception in ACP computerAdded Impl:: ", e);
        }
    }
}
