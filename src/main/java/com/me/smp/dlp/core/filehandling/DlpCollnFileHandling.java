/*
 * Writes and removes per-customer JSON files for DLP corporate boundaries, data groups,
 * leak-prevention rules and policies. Each method gets the file path from DLPMetaDataUtil and the
 * content from AgentJsonService, then writes through the framework file-access API. Writing a
 * policy file also stores its meta path on the policy's database row, and the collection meta step
 * later reads those rows to build an XML file plus a JSON index. The generateDLPMetaData overloads
 * turn deployment properties or a stored collection into target settings and a domain-to-resource
 * map, then write and register one computer metadata XML per domain.
 */
package com.me.smp.dlp.core.filehandling;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.CollectionUtilCore;
import com.adventnet.sym.server.util.DCMetaDataUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.collections.ISMPPolicyDataProvider;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.util.SMPResourceUtil;
import com.me.smp.dlp.api.v1.service.AgentJsonService;
import com.me.smp.dlp.core.util.DlpPolicyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DlpCollnFileHandling implements DlpCollnFileHandlingInterface {

    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS = DlpCollnFileHandling.class.getName();

    /**
     * Overwrites the boundary's JSON file with freshly built boundary JSON. Any failure, including
     * a failed path lookup, is only logged, so callers never learn that the file is stale or
     * missing.
     */
    public void generateCorpBoundaryJSON(Long boundaryID, Long customerID) {
        try {
            String corpBoundaryFile = new DLPMetaDataUtil().getJsonPathForCorpBoundary(customerID, boundaryID);
            JSONObject jsonObject = new AgentJsonService().getBoundaryJson(boundaryID);
            ApiFactoryProvider.getFileAccessAPI().writeFile(corpBoundaryFile, jsonObject.toString().getBytes());
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "{0} Exception while creating Corporate Boundary JSON File {1}", new Object[]{SOURCE_CLASS, exception});
        }
    }

    /**
     * The existence check keeps a file that is already gone from counting as a failure. Any other
     * error is logged and swallowed.
     */
    public void deleteCorpBoundaryJSON(Long boundaryID, Long customerID) {
        try {
            String corpBoundaryFile = new DLPMetaDataUtil().getJsonPathForCorpBoundary(customerID, boundaryID);
            if(ApiFactoryProvider.getFileAccessAPI().isFileExists(corpBoundaryFile)) {
                ApiFactoryProvider.getFileAccessAPI().deleteFile(corpBoundaryFile);
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "{0} Exception while deleting Corporate Boundary JSON File {1}", new Object[]{SOURCE_CLASS, exception});
        }
    }

    /**
     * Unlike the boundary and leak-prevention methods, failures here are logged and then rethrown
     * so the caller can react. The empty JSONObject set first is always replaced before it is
     * written.
     */
    public void generateDataGroupJSON(Long dataGroupID, Long customerID) throws Exception {
        JSONObject jsonObject = new JSONObject();
        try {
            String dataGroupFile = new DLPMetaDataUtil().getJsonPathForDataGroup(customerID, dataGroupID);
            jsonObject = new AgentJsonService().getDataGroupJSON(dataGroupID, customerID);
            ApiFactoryProvider.getFileAccessAPI().writeFile(dataGroupFile, jsonObject.toString().getBytes());
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "{0} : Exception while creating Data Group JSON File {1}", new Object[]{SOURCE_CLASS, exception});
            throw exception;
        }
    }

    /**
     * Deletes only when the file exists. Exceptions from the path lookup or the file API reach the
     * caller after logging.
     */
    public void deleteDataGroupJSON(Long dataGroupID, Long customerID) throws Exception {
        try {
            String dataGroupFile = new DLPMetaDataUtil().getJsonPathForDataGroup(customerID, dataGroupID);
            if(ApiFactoryProvider.getFileAccessAPI().isFileExists(dataGroupFile)) {
                ApiFactoryProvider.getFileAccessAPI().deleteFile(dataGroupFile);
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "{0} : Exception while deleting Data Group JSON File {1}", new Object[]{SOURCE_CLASS, exception});
            throw exception;
        }
    }

     /**
      * Uses the same write-and-swallow pattern as the boundary file, keyed by prevention ID and
      * customer. AgentJsonService builds the content from the prevention ID alone.
      */
     public void generateLeakPreventionJSON(Long preventionID, Long customerID) {
        try {
            String leakPreventionFile = new DLPMetaDataUtil().getJsonPathForLeakPrevention(customerID, preventionID);
            JSONObject jsonObject = new AgentJsonService().getLeakPreventionJSON(preventionID);
            ApiFactoryProvider.getFileAccessAPI().writeFile(leakPreventionFile, jsonObject.toString().getBytes());
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "{0} : Exception while creating Corporate Boundary JSON File {1}", new Object[]{SOURCE_CLASS, exception});
        }
    }

     public void deleteLeakPreventionJSON(Long preventionID, Long customerID) {
        try {
            String leakPreventionFile = new DLPMetaDataUtil().getJsonPathForLeakPrevention(customerID, preventionID);
            if(ApiFactoryProvider.getFileAccessAPI().isFileExists(leakPreventionFile)) {
                ApiFactoryProvider.getFileAccessAPI().deleteFile(leakPreventionFile);
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "{0} : Exception while deleting Corporate Boundary JSON File {1}", new Object[]{SOURCE_CLASS, exception});
        }
    }
    
    /**
     * The policy JSON is written first and its path recorded second. If the write throws, the
     * Policy row keeps its old POLICY_META_FILE value. All errors are logged and not rethrown.
     */
    @Override
    public void generateDLPPolicyJSON(Long policyID, Long customerID) {
        try {

            DLPMetaDataUtil dlpMetaDataUtil = new DLPMetaDataUtil();
            String dlpPolicyFile = dlpMetaDataUtil.getJsonPathForDlpPolicy(customerID, policyID);
            JSONObject jsonObject = new AgentJsonService().getDlpPolicyJSON(policyID, customerID);
            ApiFactoryProvider.getFileAccessAPI().writeFile(dlpPolicyFile, jsonObject.toString().getBytes());
            // The value stored is the separate meta path from getJsonMetaPathForDlpPolicy, not
            // dlpPolicyFile. generateDLPPolicyCollnMeta later copies this column into each
            // policyMetaFile entry.
            setMetaFileForPolicy(policyID, dlpMetaDataUtil.getJsonMetaPathForDlpPolicy(customerID, policyID));
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "{0} : Exception while creating Dlp Policy JSON File {1}", new Object[]{SOURCE_CLASS, exception});
        }
    }

    /**
     * Fetches the Policy rows whose POLICY_ID equals policyID and sets POLICY_META_FILE on the row
     * returned by getRow. It then persists the change through a second persistence call.
     * DataAccessException reaches the caller, which logs it.
     */
    private void setMetaFileForPolicy(Long policyID, String path) throws DataAccessException {
        DataObject policyDO = null;
        // 0 is the equality comparator
        policyDO = SyMUtil.getPersistence().get("Policy", new Criteria(new Column("Policy", "POLICY_ID"), policyID, 0));

        // An empty result means no policy has that ID, so the update is skipped instead of failing
        // on a missing row.
        if (!policyDO.isEmpty()) {
            Row policyRow = policyDO.getRow("Policy");
            policyRow.set("POLICY_META_FILE", path);
            policyDO.updateRow(policyRow);
            SyMUtil.getPersistence().update(policyDO);
        }
    }

    /**
     * Reads collectionId and collectionDO from props, then looks up the collection's config ID,
     * its customer and its policy data before delegating to the four-argument overload. The casts
     * and the config lookup sit outside the try, so failures there reach the caller; failures
     * inside are only logged.
     */
    @Override
    public void generateDLPPolicyCollnMeta(Properties props) {
        String sourceMethod = "generateDlpPolicyCollnMeta";
        Long collectionID =  (Long)props.get("collectionId");
        Integer configId =  (Integer) CollectionUtilCore.getConfigIdForCollectionId(collectionID);
        DataObject collnDO = (DataObject) props.get("collectionDO");
        try {
            Long customerID =  (Long)collnDO.getFirstValue("CollnToCustomerRel" ,"CUSTOMER_ID");
            DataObject policyDO =  new DlpPolicyUtil().getDlpPolicyMetaJSONData(collectionID);
            generateDLPPolicyCollnMeta(policyDO, collectionID, customerID, configId);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE,"{0} : {1} Exception : {2}",new Object[]{SOURCE_CLASS,sourceMethod,e});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"{0} : {1} Exception : {2}",new Object[]{SOURCE_CLASS,sourceMethod,e});
        }
    }

    /**
     * Writes nothing for a null or empty policyDO. Otherwise it writes the DataObject as XML at
     * the collection's config-file path, then writes a JSON index to the same path with ".xml"
     * replaced by ".json". For example, ".../dlp.xml" becomes ".../dlp.json". Exceptions propagate
     * to the caller.
     */
    @Override
    public void generateDLPPolicyCollnMeta(DataObject policyDO, Long collectionID, Long customerID, Integer configId) throws Exception {
        if(policyDO != null && !policyDO.isEmpty()){
            String policyFileNameComplete =   DCMetaDataUtil.getInstance().getXMLFilePathForColln(customerID, collectionID, SoMApiFactoryProvider.getDcMetaDataAPI().getConfigFileName(configId));
            DCMetaDataUtil.getInstance().generateXML(policyDO, policyFileNameComplete);
            policyFileNameComplete = policyFileNameComplete.replace(".xml", ".json");
            JSONObject resultJSON = new JSONObject();
            JSONArray policyArray = new JSONArray();
            // Each Policy row becomes one array entry. Its version is MODIFIED_TIME, so editing a
            // policy changes the version the index reports.
            Iterator policyIterator = policyDO.getRows("Policy");
            while(policyIterator.hasNext()){
               Row policyRow = (Row) policyIterator.next();
               HashMap<String,Object> policyHashmap = new HashMap();
               policyHashmap.put("policyID",policyRow.get("POLICY_ID"));
               policyHashmap.put("policyMetaFile",policyRow.get("POLICY_META_FILE"));
               policyHashmap.put("version",policyRow.get("MODIFIED_TIME"));
               policyArray.put(policyHashmap);
            }
            resultJSON.put("collectionId", collectionID);
            resultJSON.put("policy",policyArray);
            // The old index is deleted before the write. The new file has the shape
            // {"collectionId": id, "policy": [{"policyID", "policyMetaFile", "version"}, ...]}.
            ApiFactoryProvider.getFileAccessAPI().deleteFile(policyFileNameComplete);
            ApiFactoryProvider.getFileAccessAPI().writeFile(policyFileNameComplete,resultJSON.toString().getBytes());

        }
    }

    /**
     * Converts deployment properties into metadata inputs. A CONFIG_TYPE of "Computer" in any case
     * gives targetType 1, anything else gives 2, and applyType is fixed at 2. Resources in
     * selectedCGList are grouped by domain name. DataAccessException and DCAPIException are logged
     * without the exception itself and are not rethrown.
     */
    @Override
    public void generateDLPMetaData(Properties props) throws SyMException {
        String sourceMethod =   "generateDLPMetaData";
        Long collectionID =  (Long)props.get("collectionId");
        Integer configId =  (Integer)CollectionUtilCore.getConfigIdForCollectionId(collectionID);
        String configType =  (String)props.get("CONFIG_TYPE");
        Integer platFormID =  (Integer)props.get("platFormID");
        List<Long> resourceIDs = (ArrayList) props.get("selectedCGList");
        // 1 = computer target, 2 = user target
        Integer targetType = configType.compareToIgnoreCase("Computer") == 0 ? 1 : 2;
        Integer applyType =  2;
        // The domain map is built before the try, so exceptions from it reach the caller.
        HashMap<String, List<Long>> domainResourceMap =  new SMPPolicyDataProvider().getDomainNameResourceMap(resourceIDs);
        DataObject collnDO = (DataObject) props.get("collectionDO");

        try {
            int targetResourceType = new SMPResourceUtil().getTargetResourceType(resourceIDs);
            Long customerID =  (Long)collnDO.getFirstValue("CollnToCustomerRel" ,"CUSTOMER_ID");
            generateDLPMetaData(customerID, domainResourceMap, targetType, applyType, platFormID, configId, targetResourceType);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while processing : {0} :: {1}",new Object[]{sourceMethod,SOURCE_CLASS});
        } catch(DCAPIException e){
            LOGGER.log(Level.SEVERE, "Exception occurred while processing : {0} :: {1} Resources Does Not belong to a Type",new Object[]{sourceMethod,SOURCE_CLASS});
        }


    }

    /**
     * Rebuilds the same inputs from a stored collection: its associated resources, their domain
     * map, and its saved targetType, applyType, platFormID and configID. If getTargetResourceType
     * throws DCAPIException, the type stays -1, which the dispatcher ignores, so nothing is
     * written. A null metadata map also skips generation.
     */
    @Override
    public void generateDLPMetaData(Long collectionId,Long customerID) throws SyMException {
          String sourceMethod =   "generateDLPMetaData";
         int targetResourceType =     -1;
         HashMap<String, Object> metaHashMap =    null;
        ISMPPolicyDataProvider smpPolicyDataProvider =  new SMPPolicyDataProvider();
        List<Long> resourceIds =  smpPolicyDataProvider.getResourceIDsAssociatedToCollection(collectionId);
        HashMap<String, List<Long>> domainResourceMap =  smpPolicyDataProvider.getDomainNameResourceMap(resourceIds);
        try {
           targetResourceType = new SMPResourceUtil().getTargetResourceType(resourceIds);
        } catch (DCAPIException e) {
         LOGGER.log(Level.SEVERE, "Exception occurred while processing : {0} :: {1} Resources Does Not belong to a Type",new Object[]{sourceMethod,SOURCE_CLASS}); 
        }
        metaHashMap =   smpPolicyDataProvider.getCollectionMetaData(collectionId);
        if(metaHashMap != null){
            // Each saved value is parsed from its string form, so both a stored "1" and an Integer
            // 1 become 1. A missing key throws NullPointerException out of this method.
            generateDLPMetaData(customerID,domainResourceMap,Integer.parseInt(metaHashMap.get("targetType").toString()),Integer.parseInt(metaHashMap.get("applyType").toString()),Integer.parseInt(metaHashMap.get("platFormID").toString()),Integer.parseInt(metaHashMap.get("configID").toString()),targetResourceType);
        }
    }

    /**
     * Only computer-group resources produce output. Any other value, including the -1 fallback,
     * returns without writing anything.
     */
    @Override
    public void generateDLPMetaData(Long customerID, HashMap<String, List<Long>> domainResourceMap, Integer targetType,  Integer applyType,  Integer platFormID, Integer configId, int targetResourceType) throws SyMException {
         // only computer groups (101) are handled
         switch (targetResourceType){
             case 101:
                    generateDLPMetaCG(customerID,domainResourceMap,targetType,applyType,platFormID,configId);
                    break;
                default:
                    break;
         }
    }

    /**
     * Loops once per domain key. Each pass writes that domain's collection metadata as XML,
     * registers the metadata key for the customer and domain, and asks the metadata API to
     * generate metadata. Only targetType 1 sets the file name and key; other types still run the
     * loop without them.
     */
    public void generateDLPMetaCG(Long customerID, HashMap<String, List<Long>> domainResourceMap, Integer targetType,  Integer applyType,  Integer platFormID, Integer configId) throws SyMException {
        String metaDataFile = "";
        String metaDataFileKey = "";
        switch (targetType){
            case 1:
                metaDataFileKey = "DLPComputerMetaData";
                metaDataFile = new DLPMetaDataUtil().getMetaDataFileNameForKey("DLPComputerMetaData");
                break;
            default:
                break;
        }

        for(String  nameSpace : domainResourceMap.keySet()){
            String configMetaDataXMLFile =  DCMetaDataUtil.getInstance().getXMLFilePathForDomain(customerID, nameSpace, metaDataFile);
            DataObject collnMetaDO = new SMPPolicyDataProvider().getCollectionMetaData(customerID,nameSpace,targetType,applyType,platFormID,configId,-1L,101);
            DCMetaDataUtil.getInstance().generateXML(collnMetaDO,configMetaDataXMLFile);
            SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMetaData(metaDataFileKey, customerID, nameSpace);
            // Scopes the generation request to the one namespace just written, the single metadata
            // key and the ENDPOINT_DLP module name.
            DcMetaDataObject metaDataObject = new DcMetaDataObject(customerID, new HashSet<String>(Arrays.asList(new String[]{nameSpace})), Boolean.FALSE, Boolean.FALSE, new String[]{metaDataFileKey}, "ENDPOINT_DLP");
            SoMApiFactoryProvider.getDcMetaDataAPI().generateMetaData(metaDataObject);
        }
    }
}
