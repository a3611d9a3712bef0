/*
 * Loads, creates, updates and deletes data loss prevention policies tied to a custom group, and
 * pushes them to endpoints. A policy is stored as a main policy record that points to one
 * corporate boundary record and one leak prevention record. getPolicy reads the three records and
 * merges them into a DlpPolicyBean. addPolicy and updatePolicy write the two sub-records first,
 * then the main record through addUpdateDlpPolicy, which also regenerates the policy JSON.
 * Deployment goes through a separate path: createMapFields builds a configuration map,
 * deployConfiguration or deployModifiedConfiguration persists it, and the listener and agent-call
 * methods notify the rest of the system. Access checks limit callers to computers within their
 * role-based scope.
 */
package com.me.smp.dlp.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.util.ConfigurationUtilCore;
import com.me.dc.configuration.core.SingleConfigUtilCore;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.common.util.SMPDataProviderUtil;
import com.me.smp.common.util.SMPResourceUtil;
import com.me.smp.common.util.SMPUtil;
import com.me.smp.dlp.api.v1.model.DlpPolicyBean;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpLeakPreventionConstants;
import com.me.smp.dlp.core.constants.DlpListenerConstants;
import com.me.smp.dlp.core.filehandling.DlpCollnFileHandling;
import com.me.smp.dlp.core.listener.policy.DlpPolicyEvent;
import com.me.smp.dlp.core.listener.policy.DlpPolicyHandler;
import com.me.smp.dlp.core.util.CorpBoundaryUtil;
import com.me.smp.dlp.core.util.DlpCGResourceUtil;
import com.me.smp.dlp.core.util.DlpCommonUtil;
import com.me.smp.dlp.core.util.DlpPolicyUtil;
import com.me.smp.dlp.core.util.LeakPreventUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class DlpPolicyDeployService {
/**
 * Shared by every method here; each log call passes SOURCE_CLASS or the method name as its first
 * parameter so entries can be traced to this class.
 */
private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
private static final String SOURCE_CLASS = DlpPolicyDeployService.class.getName();
    public DlpPolicyDeployService() {
    }
    /**
     * Used to construct the Dlp Policy Object with data from the policy provider
     * @param resourceID - long value of the Customgroup ID
     * @return DlpPolicybean - a JAVA bean representation of the Dlp Policy
     * @throws Exception - if the underlying provider throws an error
     */
    public DlpPolicyBean getPolicy(Long resourceID, Long customerID) throws Exception {
        // Read outside the try block, so a failure while loading the group data reaches the caller
        // without the SEVERE log entry below.
        HashMap<String, Object> cgData=new SMPResourceUtil().getGroupData(resourceID);
        try {
            // Returns the DLP policy IDs linked to the group. An empty list still yields a bean,
            // because getDlpPolicyDetails skips the database read when the list is empty.
            List<Long> policyIDs = new SMPPolicyDataProvider().getPolicyIDAssociatedToGroup(resourceID,"DataLossPrevention",customerID);
            DlpPolicyBean policyBean = getPolicy(policyIDs);
            // The group's ID, category and name are copied onto the bean after the policy data has
            // been loaded, so they are set even when no policy exists.
            policyBean.setResourceID(resourceID);
            policyBean.setCgCategory((Integer) cgData.get("GROUP_CATEGORY"));
            policyBean.setName((String)cgData.get("NAME"));
            return policyBean;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "{0}: getPolicy, Exception :: {1}", new Object[]{SOURCE_CLASS, e});
            throw e;
        }
    }
    /**
     * Used to construct the Dlp Policy Object along with it's sub-policies from the DB.
     * @param policyID - long value of the policy ID
     * @return DlpPolicyBean - a completely populated Java Bean representation of the DLP Policy.
     * @throws Exception - If the underlying API throws an error / modeling the data goes wrong.
     */
    public DlpPolicyBean getPolicy(List<Long> policyID)
            throws Exception {
        try{
            // The main record gives the boundary and prevention IDs. The two lookups below depend
            // on them, so this call must run first.
            DlpPolicyBean policyBean = getDlpPolicyDetails(policyID);
            // If no details row was found, the IDs are still unset on the bean and are passed on
            // unchanged.
            HashMap<String, Object> corpBoundaryMap = new CorpBoundaryService().getBoundary(policyBean.getBoundaryID());
            HashMap<String, Object> leakPreventionMap = new LeakPreventService().getPreventionPolicy(policyBean.getLeakPreventionID());
            policyBean.populateCorpBoundary(corpBoundaryMap);
            policyBean.populateLeakPrevention(leakPreventionMap);
            return policyBean;
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "{0} : getPolicy, Exception :: {1}",new Object[]{SOURCE_CLASS, e});
            throw e;
        }
    }
    /**
     * Method to construct the Policy object from the DB data
     * @param policyIDs - List value of the policy ID
     * @return instance of the policy bean object.
     * @throws Exception - Any exception during the construction process.
     */
    public DlpPolicyBean getDlpPolicyDetails(List<Long> policyIDs) throws Exception {
        Row row;
        Iterator itr;
        List<Long> dataGroupIDs;
        DlpPolicyBean policyBean = new DlpPolicyBean();
        try {
            // An empty list returns a blank bean without touching the database.
            if (!policyIDs.isEmpty()) {
                DataObject policyDO = new DlpPolicyUtil().getDlpPolicyDataFromDB(policyIDs);
                // Only the first Policy row is read. When several IDs are passed, the other
                // policies' columns are ignored.
                if (policyDO.getFirstRow("Policy") != null) {
                    row = policyDO.getFirstRow("Policy");
                    policyBean.setPolicyID((Long) row.get("POLICY_ID"));
                    policyBean.setPolicyType((String) row.get("POLICY_TYPE"));
                    policyBean.setActionType((Integer) row.get("STATUS"));
                    policyBean.setPlatformID((Integer) row.get("PLATFORM_ID"));
                    policyBean.setModifiedTime((Long) row.get("MODIFIED_TIME"));
                }
                // The assignment inside the condition reuses row. Only the first details row
                // supplies the boundary, prevention and flag values.
                if ((row = policyDO.getFirstRow("DLPPolicyDetails")) != null) {
                    policyBean.setBoundaryID((Long) row.get("BOUNDARY_ID"));
                    policyBean.setLeakPreventionID((Long) row.get("PREVENTION_ID"));
                    // Each flag column becomes a boolean that is true only when its stored value
                    // equals DlpConstants.ENABLE. Any other stored value reads as false.
                    policyBean.setAutoOverride(row.get("AUTO_OVERRIDE").equals(DlpConstants.ENABLE));
                    policyBean.setAutoClassify(row.get("AUTO_CLASSIFY").equals(DlpConstants.ENABLE));
                    policyBean.setMailNotify(row.get("MAIL_NOTIFY").equals(DlpConstants.ENABLE));
                    policyBean.setPreviewPaneRestriction(row.get("PREVIEW_PANE_RESTRICTION").equals(DlpConstants.ENABLE));
                    policyBean.setGuestBrowserRestriction(row.get("GUEST_BROWSER_RESTRICTION").equals(DlpConstants.ENABLE));
                    policyBean.setIncognitoBrowserRestriction(row.get("INCOGNITO_BROWSER_RESTRICTION").equals(DlpConstants.ENABLE));
                    policyBean.setClipboardRestriction(row.get("CLIPBOARD_RESTRICTION").equals(DlpConstants.ENABLE));
                    policyBean.setPasswordFileRestriction(row.get("PASSWORD_FILE_RESTRICTION").equals(DlpConstants.ENABLE));
                }
                // Unlike the single-row tables above, all DataGroup rows are gathered. For
                // example, rows with DATAGROUP_ID 5 and 9 give classification IDs [5, 9].
                if (policyDO.getRows("DataGroup") != null) {
                    itr = policyDO.getRows("DataGroup");
                    dataGroupIDs = new ArrayList<>();
                    while (itr.hasNext()) {
                        row = (Row) itr.next();
                        dataGroupIDs.add((Long) row.get("DATAGROUP_ID"));
                    }
                    policyBean.setClassificationIDs(dataGroupIDs);
                }
            }
            return policyBean;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "{0} : getDlpPolicyDetails, Exception:: {1}",new Object[]{SOURCE_CLASS, e});
            throw e;
        }
    }
    /**
     * Method used to add a new policy and its attributes, this is the controller method, the other methods here
     * are just subroutines of this.
     * @param policyBean - bean representation of the policy object.
     * @param customerID - customerID of the logged in user.
     * @param userID - userID of the logged in user.
     * @return instance of the policy bean object - this will be populated with the add request attributes.
     * @throws Exception - any exception during the add / validation phase.
     */
    public DlpPolicyBean addPolicy(DlpPolicyBean policyBean, Long customerID, Long userID) throws Exception {
        // One timestamp is used for both created and modified time, so a new policy starts with
        // the two equal.
        Long currentTime = System.currentTimeMillis();
        // The -1 starting values let the catch block tell which sub-records were already created.
        // Only IDs above zero are rolled back.
        Long boundaryID = -1L, preventionID = -1L, policyID = -1L;
        try {
            //Check if the CG is already mapped to a policy
            Long collectionID=new SMPPolicyDataProvider().getCollectionIDAssociatedToGroup(policyBean.getResourceID(), "DataLossPrevention");
            // Any positive collection ID means the group already has a DLP configuration. The
            // exception is raised inside the try block, so the catch runs with both IDs still -1
            // and deletes nothing before rethrowing.
            if(collectionID!=null && collectionID>0) {
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"GroupID already mapped with policy.Please edit existing instead of creating.");
            }
            DlpPolicyUtil dlpPolicyUtil = new DlpPolicyUtil();
            // Name and description come from the group's resource ID, not from the request, so
            // values the client sends are replaced.
            policyBean.setPolicyName(dlpPolicyUtil.getDefaultPolicyName(policyBean.getResourceID()));
            policyBean.setDescription(dlpPolicyUtil.getDefaultPolicyDescription(policyBean.getResourceID()));
            policyBean.setCreatedUserID(userID);
            policyBean.setCreatedTime(currentTime);
            policyBean.setModifiedUserID(userID);
            policyBean.setModifiedTime(currentTime);
            //Corp Boundary instance
            HashMap<String, Object> corpBoundaryMap = policyBean.fetchCorpBoundaryMap(Boolean.FALSE);
            corpBoundaryMap.put("customerID", customerID);
            corpBoundaryMap.put("boundaryName",new CorpBoundaryUtil().getDefaultBoundaryName(policyBean.getResourceID()));
            boundaryID = new CorpBoundaryService().addBoundary(corpBoundaryMap, customerID);
            //Leak prevention map instance
            HashMap<String, Object> leakPreventionMap = policyBean.fetchLeakPreventionMap(Boolean.FALSE);
            leakPreventionMap.put("customerID", customerID);
            leakPreventionMap.put("preventionName", new LeakPreventUtil().getDefaultPreventionName(policyBean.getResourceID()));
            // Create and update share this method. Which one happens depends on the map built with
            // FALSE.
            preventionID = new LeakPreventService().addUpdatePreventionPolicy(leakPreventionMap, customerID);
            // Both IDs are set on the bean before addUpdateDlpPolicy builds the policy map from
            // it. The sub-records therefore have to exist before the main policy is written.
            policyBean.setBoundaryID(boundaryID);
            policyBean.setLeakPreventionID(preventionID);
            //Main policy created here
            policyID = addUpdateDlpPolicy(policyBean, Boolean.FALSE, customerID);
            policyBean.setPolicyID(policyID);
        } catch (Exception e) {
            // Rollback removes only the boundary and prevention records created above. If an error
            // is thrown from addUpdateDlpPolicy, any main policy data it wrote is left as is.
            LOGGER.log(Level.INFO, "Reverting Policy Creation Changes" );
            if (boundaryID > 0L) {
                new CorpBoundaryService().deleteBoundary(boundaryID, customerID);
            }
            if (preventionID > 0L) {
                new LeakPreventService().deletePreventionPolicy(preventionID, customerID);
            }
            LOGGER.log(Level.INFO, "Policy Creation Reversion Success" );
            LOGGER.log(Level.SEVERE, "{0} : addPolicy, Exception :: {1}",new Object[]{SOURCE_CLASS, e});
            throw e;
        }
        return policyBean;
    }
    /**
     * Used to modify all the records related to the DLP policy.
     * @param policyBean - java bean object representation of the DLP policy.
     * @param customerID - numerical customerID of the logged in user.
     * @param userID - numerical userID of the logged in user.
     * @return boolean Value - true means success, false means failure.
     * @throws Exception - thrown when any error comes up during the operation.
     */
    public Boolean updatePolicy(DlpPolicyBean policyBean, Long customerID, Long userID) throws Exception {
        try{
            List<Long> policyIDs=new SMPPolicyDataProvider().getPolicyIDAssociatedToGroup(policyBean.getResourceID(), "DataLossPrevention", customerID);
            // The update goes ahead only if the first policy linked to the group matches the
            // bean's policy ID. For example, if the group links [42] and the bean says 42, the
            // update proceeds; if the bean says 43, the DCAPIException below is thrown.
            if(!policyIDs.isEmpty() && policyIDs.get(0).longValue() == policyBean.getPolicyID().longValue()){
                DlpPolicyUtil dlpPolicyUtil = new DlpPolicyUtil();
                policyBean.setPolicyName(dlpPolicyUtil.getDefaultPolicyName(policyBean.getResourceID()));
                policyBean.setDescription(dlpPolicyUtil.getDefaultPolicyDescription(policyBean.getResourceID()));
                policyBean.setModifiedUserID(userID);
                policyBean.setModifiedTime(System.currentTimeMillis());
                // The stored boundary and prevention IDs replace any the client sent, so the
                // update always targets the records already linked to this policy.
                DataObject dataObject = new DlpCommonUtil().getRecordINCriteria("DLPPolicyDetails", "DLP_POLICY_ID", policyIDs.toArray());
                if (dataObject != null && !dataObject.isEmpty()) {
                    Row row = dataObject.getFirstRow("DLPPolicyDetails");
                    policyBean.setBoundaryID(((Long) row.get("BOUNDARY_ID")));
                    policyBean.setLeakPreventionID((Long) row.get("PREVENTION_ID"));
                }
                // TRUE puts the maps into modify mode. The returned IDs are written back to the
                // bean before the main record is saved.
                HashMap<String,Object> corpBoundaryMap=policyBean.fetchCorpBoundaryMap(Boolean.TRUE);
                Long boundaryID=new CorpBoundaryService().updateBoundary(corpBoundaryMap, customerID);
                HashMap<String,Object> leakPreventionMap=policyBean.fetchLeakPreventionMap(Boolean.TRUE);
                Long preventionID=new LeakPreventService().addUpdatePreventionPolicy(leakPreventionMap, customerID);
                policyBean.setBoundaryID(boundaryID);
                policyBean.setLeakPreventionID(preventionID);
                addUpdateDlpPolicy(policyBean,Boolean.TRUE, customerID);
            }else {
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"DLP Policy is not associated with given Custom Group");
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "{0} : updatePolicy, Exception :: {1}",new Object[]{SOURCE_CLASS, e});
            throw e;
        }
        // Success always returns TRUE. Every failure is thrown rather than returned as false.
        return Boolean.TRUE;
    }
    /**
     * Used for the complete removal of a DLP policy.
     * @param policyIDs - long value of the policy IDs which are to be deleted.
     * @throws Exception - If there is any error in deletion.
     */
    public void deletePolicy(List<Long> policyIDs, Long customerID)
            throws Exception{
        // These stay -1 when no details row matches. They are then passed to the delete calls as
        // is.
        Long corpBoundaryID=-1L, leakPreventID=-1L;
        try{
            DataObject dataObject=new DlpCommonUtil().getRecordINCriteria("DLPPolicyDetails", "DLP_POLICY_ID", policyIDs.toArray());
            if(dataObject!=null && !dataObject.isEmpty()){
                // Only the first details row is read. If several policy IDs are passed, just one
                // boundary and one prevention record are deleted.
                Row row=dataObject.getFirstRow("DLPPolicyDetails");
                corpBoundaryID=(Long) row.get("BOUNDARY_ID");
                leakPreventID=(Long) row.get("PREVENTION_ID");
            }
            // The sub-records are deleted before the main policy rows. An error at any step stops
            // the steps after it.
            new CorpBoundaryService().deleteBoundary(corpBoundaryID, customerID);
            new LeakPreventService().deletePreventionPolicy(leakPreventID, customerID);
            new DlpPolicyUtil().deleteDlpPolicy(policyIDs, customerID);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"{0} : deletePolicy, Exception :: {1}",new Object[]{SOURCE_CLASS, e});
            throw e;
        }
    }
    /**
     * Add or update the DLP policy and it's corresponding sub models.
     * @param policyBean - the DLP policy object which is to be added / updated.
     * @param isModify - boolean value. True - modify false - create.
     * @param customerID - numerical customerID of the logged in user.
     * @return the ID of the added / updated policy.
     * @throws Exception - any error while saving the policy or generating its JSON.
     */
    public Long addUpdateDlpPolicy(DlpPolicyBean policyBean, Boolean isModify, Long customerID)
            throws Exception {
        Long policyID=-1L;
        HashMap<String, Object> properties;
        try {
            //policy map instance
            properties = policyBean.fetchPolicyMap();
            DlpCollnFileHandling dlpCollnFileHandling = new DlpCollnFileHandling();
            // Saves the policy data and returns the ID. On create, that is the new ID needed for
            // the JSON step.
            policyID = new DlpPolicyUtil().addUpdateDlpPolicyData(properties, isModify, customerID);
            // The JSON is rebuilt from the ID just returned, after the data is saved, so it
            // reflects the new record. If this step fails, the data written above remains.
            dlpCollnFileHandling.generateDLPPolicyJSON(policyID, customerID);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "class : {0} addOrUpdateDlpPolicy, Modify {1} {2}",new Object[]{SOURCE_CLASS, isModify, e});
            throw e;
        }
        return policyID;
    }

    public void validateAddPredefinedAppToBoundary(DlpPolicyBean policyBean, Long customerID, Long userId) throws Exception{
        List<Long> selectedPredefinedApps = new ArrayList<>();
        CorpBoundaryUtil corpBoundaryUtil = new CorpBoundaryUtil();
        try{
            Long fileUploadAction = policyBean.getFileUploadAction();
            Long fileAccessAction = policyBean.getFileAccessAction();
            // Browsers count only when uploads have an action other than NO_ACTION_ID and file
            // access is limited to the boundary. Each browser ID is then mapped to its predefined
            // product vendor ID.
            if(!fileUploadAction.equals(DlpLeakPreventionConstants.NO_ACTION_ID) && fileAccessAction.equals(DlpLeakPreventionConstants.ALLOW_WITHIN_BOUNDARY_ID)){
                for(Long browserId: policyBean.getBrowsers()){
                    selectedPredefinedApps.add(corpBoundaryUtil.getProductVendorId4Predefined(browserId, customerID, userId));
                }
            }
            // An email action under the same boundary-only access adds the predefined app that -1L
            // maps to.
            if(!policyBean.getEmailAction().equals(DlpLeakPreventionConstants.NO_ACTION_ID) && fileAccessAction.equals(DlpLeakPreventionConstants.ALLOW_WITHIN_BOUNDARY_ID)){
                selectedPredefinedApps.add(corpBoundaryUtil.getProductVendorId4Predefined(-1L, customerID, userId));
            }
            // The bean's product list is changed in place and duplicates are skipped. For example,
            // selected [101, 102] with products [102] gives products [102, 101].
            selectedPredefinedApps.forEach(predefinedAppId -> {
                if(!policyBean.getProducts().contains(predefinedAppId)){
                    policyBean.getProducts().add(predefinedAppId);
                }
            });
        } catch (Exception ex){
            LOGGER.log(Level.SEVERE, "Exception in {0}#validateAddPredefinedAppToBoundary. {1}",new Object[]{SOURCE_CLASS, ex});
            throw ex;
        }
    }

    public Map createMapFields(DlpPolicyBean policyBean, String configType) {
        Map hashMap = new HashMap();
        LinkedHashMap configDetailsMap = new LinkedHashMap();
        LinkedHashMap policyMap = new LinkedHashMap();
        LinkedHashMap targetData = new LinkedHashMap();
        List details = new ArrayList();
        List configDetails = new ArrayList();
        List resourceMap = new ArrayList();
        // One flag feeds both applyAlways and applyAtStartupLogon, so the two settings always
        // match.
        boolean applyAlways=true;

        // The configuration details carry only the policy ID. The policy's contents are looked up
        // from it, not copied into this map.
        policyMap.put("policyID", policyBean.getPolicyID());

        details.add(policyMap);

        configDetailsMap.put("configName", "DLP");
        configDetailsMap.put("details", details);
        configDetails.add(configDetailsMap);

        // The target list holds only this bean's resource ID. For example, resource 7 gives
        // targetData {cgList: [7]}.
        resourceMap.add(policyBean.getResourceID());
        targetData.put("cgList", resourceMap);
        // The label is built from the group name set on the bean. For example, a group named
        // Finance gives DlpConfig_Finance.
        hashMap.put("label", "DlpConfig_" + policyBean.getName());
        hashMap.put("configCategory", 1);
        hashMap.put("collectionType", 1);
        hashMap.put("configType", configType);
        // The bean's numeric platform ID is converted to the string form the configuration
        // expects.
        hashMap.put("platform", ConfigurationUtilCore.getInstance().getPlatformInStr(policyBean.getPlatformID()));
        hashMap.put("enableRetry", false);
        hashMap.put("noOfRetries", 2);
        hashMap.put("refreshMinRetry", 1);
        hashMap.put("logonStartupMinRetry", 1);
        hashMap.put("applyAlways", applyAlways);
        hashMap.put("applyAtStartupLogon", applyAlways);
        hashMap.put("enableEmailNotify", false);
        hashMap.put("configDetails", configDetails);
        hashMap.put("targetData", targetData);
        hashMap.put("targetType", 2);

        return hashMap;
    }

    public void deployConfiguration(int configId, Boolean isImmediate, Map configFieldsMap, Long customerID, DCUser dcUser, String mimeVersion) throws DCAPIException{
        // Validation runs on the caller's map before the two keys below are added, so it checks
        // only what the caller supplied.
        boolean isValidApiProps = SingleConfigUtilCore.getInstance().checkValidApiProps(configFieldsMap,configId);
        if(!isValidApiProps)
        {
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA,"dc.config.errormsg.input_missing");
        }
        // These puts change the caller's map in place. The map then carries the MIME version and
        // deploy action into persistence.
        configFieldsMap.put("mimeVersion", mimeVersion);
        configFieldsMap.put("deployAction", SingleConfigUtilCore.getInstance().getDeployAction(isImmediate));

        DLPApiFactoryProvider.getDLPMetaDataApi().persistConfiguration(customerID, configFieldsMap, dcUser);

    }

    @SuppressWarnings("unchecked")
    public Hashtable deployModifiedConfiguration(Long customerID, DCUser dcUser,
                                                       String mimeVersion, Long collectionId, Boolean isImmediate) throws DCAPIException {
        Hashtable configFieldsTable = new Hashtable();
        // The lookup table asks for the collection's details with the same targetType used in
        // createMapFields.
        configFieldsTable.put("mimeVersion", mimeVersion);
        configFieldsTable.put("targetType", 2);

        try {
            // The fetched collection map is then overwritten with the current MIME version, deploy
            // action and a configCategory of 1, the same category createMapFields sets.
            Map configFieldsMap = DLPApiFactoryProvider.getDLPMetaDataApi().getCollectionDetails(collectionId, configFieldsTable, dcUser);
            configFieldsMap.put("mimeVersion", mimeVersion);
            configFieldsMap.put("deployAction", SingleConfigUtilCore.getInstance().getDeployAction(isImmediate));
            configFieldsMap.put("configCategory", 1);

            return DLPApiFactoryProvider.getDLPMetaDataApi().persistModifiedSingleConfig(collectionId, customerID, configFieldsMap, dcUser);
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"{0} : deployModifiedConfiguration, Exception:: {1}",new Object[]{SOURCE_CLASS, e});
            // Precise rethrow lets only DCAPIException or unchecked exceptions escape, matching
            // the throws clause.
            throw e;
        }
    }




    /**
     * Invokes the DLP policy listeners for a created or modified policy.
     * @param policyBean - the policy object which is edited
     * @param invokeMethodType - this determines if the time "created" times are set or "modified" times are set - 0-> created 1-> modified
     * @param loginID - numerical value of the logged-in user
     * @param customerID - numerical customerID of the logged in user
     * @throws Exception - thrown if the listener throws an error
     */
    public void invokeDlpPolicyListener(DlpPolicyBean policyBean, Integer invokeMethodType, Long loginID, Long customerID)
            throws Exception {
        Properties props=new Properties();
        Long userID = null, performedTime = null;
        try{
            // invokeMethodType must be one of these two constants. Otherwise userID and
            // performedTime stay null, and Properties.put rejects a null value with
            // NullPointerException.
            if (invokeMethodType == DlpListenerConstants.DLP_POLICY_ASSOCIATE) {
                // For an association, the bean's created user and time are used. For a
                // modification, the modified pair is used.
                userID = policyBean.getCreatedUserID();
                performedTime = policyBean.getCreatedTime();
            } else if (invokeMethodType == DlpListenerConstants.DLP_POLICY_MODIFY) {
                userID = policyBean.getModifiedUserID();
                performedTime = policyBean.getModifiedTime();
            }
            props.put("userID",userID);
            props.put("performedTime",performedTime);
            // The user name comes from the current login context, not from the bean.
            props.put("userName", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
            // Remarks are always the localized waiting-for-agent message, whatever the invoke
            // type.
            props.put("remarks", I18N.getMsg("smp.dlp.policystatus.waitingforagent"));
            props.put("loginID",loginID);
            // The event ties the policy to the bean's single resource ID. Listeners receive the
            // props built above.
            DlpPolicyEvent policyEvent = new DlpPolicyEvent(policyBean.getPolicyID(), policyBean.getResourceID(), customerID, props);
            new DlpPolicyHandler().invokeDlpPolicyListeners(policyEvent, invokeMethodType);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"{0} : invokeDlpPolicyListener, Exception:: {1}",new Object[]{SOURCE_CLASS, e});
            throw e;
        }
    }
    /**
     * Function invoked if the CGs associated to a policy are changed.
     * @param policyCGMap - mapping of the policy ID to the CGs to which it is associated (Ex : key (policyID) -> 1, values (CGs array) -> 2,3,4)
     * @param customerID - numerical customerID of the logged in user
     * @param invokeMethodType - invoke type passed on to the listeners
     * @throws Exception - if the listener throws an error
     */
    public void invokeDlpPolicyDeAssociateListener(HashMap<Long, List> policyCGMap, Long customerID, Integer invokeMethodType)
            throws Exception{
        // One event is fired for each pair of policy and group. For example, {1: [2, 3, 4]} fires
        // three events, for groups 2, 3 and 4.
        for (Map.Entry<Long, List> entry : policyCGMap.entrySet()) {
            Long policyID = entry.getKey();
            // The raw List value is treated as a list of Long group IDs. A non-Long element fails
            // when the loop below unboxes it.
            List<Long> customGroupIDs = entry.getValue();
            for (Long customGroupID : customGroupIDs) {

                Properties properties=new Properties();
                // User ID and name come from the current login context. Unlike
                // invokeDlpPolicyListener, no time or remarks are set.
                properties.put("userID", ApiFactoryProvider.getAuthUtilAccessAPI().getUserID());
                properties.put("userName", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
                DlpPolicyEvent dlpPolicyEvent = new DlpPolicyEvent(policyID, customGroupID, customerID, properties);
                new DlpPolicyHandler().invokeDlpPolicyListeners(dlpPolicyEvent, invokeMethodType);
            }
        }
    }

    public boolean isComputerAccessible(Long loginId, Boolean isAdmin, Long resourceId) throws DCAPIException {
        Long scopeID = null;
        try{
            // A lookup failure becomes an INTERNAL_ERROR DCAPIException, so callers see a single
            // exception type.
            scopeID = DMUserHandler.getLoginScope(loginId);
        }catch (DataAccessException e){
            LOGGER.log(Level.SEVERE, "Exception Occurred while Accessing the scope...",e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Exception Occurred while Accessing the scope");
        }
        // An admin with scope 0 passes without the resource query.
        if(isAdmin && scopeID == 0){return Boolean.TRUE;}
        List<Long> authorizedResourceIds =getLoginIdBasedResourceList(loginId);
        // Access either succeeds with TRUE or fails with an UNAUTHORIZED exception. This method
        // never returns false.
        if(!authorizedResourceIds.contains(resourceId)){
            throw new DCAPIException(Response.Status.UNAUTHORIZED,DCAPIErrorCodes.UAC_UNAUTHORIZED,"dc.rest.authentication.unauthorized");
        }
        return Boolean.TRUE;
    }
    public List<Long> getLoginIdBasedResourceList(Long loginId){
        List<Long> cgList = new ArrayList<>();
        String sourceMethod="getLoginIdBasedCGList";
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Resource"));
            // 8 is the IN comparator
            Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"),new Integer[]{1}, 8);
            sq.setCriteria(criteria);
            // The query is first limited to the login's role-based custom groups, then to managed
            // computers on DLP-supported platforms. Both limits come before the select column is
            // added.
            sq = RBCAQueryProvider.getRBCAQueryUsingCG(sq, loginId);
            sq = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(sq, DlpConstants.DLP_SUPPORTED_PLATFORM);
            sq.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            DataObject dataObject = SyMUtil.getPersistence().get(sq);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("Resource");
                while (iterator.hasNext()) {
                    Row resourceRow = (Row) iterator.next();
                    cgList.add((Long) resourceRow.get("RESOURCE_ID"));
                }
            }
        }catch (Exception e){
            // Errors are logged and not thrown. A failed query returns an empty or partial list,
            // which makes isComputerAccessible reject the resource.
            LOGGER.log(Level.SEVERE, "SMPResourceService : {0} Exception while getting CGs List {1} Exception : {2}",new Object[]{sourceMethod, cgList, e});
        }
        return cgList;
    }

    public boolean isNotificationEnabled(Long resourceId) throws DataAccessException {
        try {
            // Every DLP policy associated with the computer is checked, not only one.
            List<Long> policyIds = new DlpCGResourceUtil().getPolicyIDsAssociatedToComputerID(resourceId);
            if (!policyIds.isEmpty()) {
                Iterator dlpPolicyIterator = new DlpCommonUtil().getRecordINCriteria("DLPPolicyDetails", "DLP_POLICY_ID", policyIds.toArray()).getRows("DLPPolicyDetails");
                while (dlpPolicyIterator.hasNext()) {
                    Row dlpPolicyRow = (Row) dlpPolicyIterator.next();
                    // Returns true as soon as any associated policy has MAIL_NOTIFY equal to
                    // ENABLE. A computer with no policies, or none enabled, returns false.
                    if(((Integer) dlpPolicyRow.get("MAIL_NOTIFY")).equals(DlpConstants.ENABLE)){
                        return true;
                    }
                }
            }
            return false;
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "{0} : isNotificationEnabled, Exception:: {1}",new Object[]{SOURCE_CLASS, e});
            // Precise rethrow limits what escapes to DataAccessException or unchecked exceptions,
            // as declared.
            throw e;
        }
    }

    public void deployPolicyNsCall(Long loginID,Long customGroupID,Long customerID, Integer cgCategory) {
        String sourceMethod = "deployPolicyNsCall";
        try {
            // Collects the group's resources through getNonDSResources, using the login, customer,
            // category and fixed arguments shown. Only this list receives the on-demand request
            // below.
            List<Long> resourceList = new SMPDataProviderUtil().getNonDSResources(customGroupID, cgCategory, 4, customerID, loginID, 0, 2000);
            // Schedules the DLPApplyPolicyTask agent request on the dlpPool pool for the collected
            // resources.
            new SMPUtil().invokeAgentOnDemandRequest("DLPApplyPolicyTask", "dlpPool", 561, resourceList);
            LOGGER.log(Level.INFO,"{0} :: {1} :: NS call for customgroup {2} scheduled",new Object[]{SOURCE_CLASS,sourceMethod,customGroupID});
        }catch (Exception e){
            // Failures are logged only. The caller gets no exception, so a failed call does not
            // undo any earlier deployment step.
            LOGGER.log(Level.SEVERE, "{0} :: {1} :: Exception occurred while deploying policy NS call :: {2}",new Object[]{SOURCE_CLASS, sourceMethod, e});
        }
    }
}
