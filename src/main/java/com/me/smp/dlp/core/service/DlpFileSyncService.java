/*
 * Regenerates DLP policy files when a boundary, data group, custom group or policy changes. Each
 * public entry point finds or checks the policy and collection ID lists and passes them to
 * invokeCollnFileUpdation. That method writes the policy JSON for each policy and updates versions
 * and XML for the collections. It then writes collection meta and metadata for each collection
 * whose meta query returns data.
 */
package com.me.smp.dlp.core.service;

import com.adventnet.persistence.DataObject;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.filehandling.DlpCollnFileHandling;
import com.me.smp.dlp.core.filehandling.DlpCollnFileHandlingInterface;
import com.me.smp.dlp.core.service.handler.DlpConfigHandler;
import com.me.smp.dlp.core.util.DlpPolicyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpFileSyncService {
  private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

  public DlpFileSyncService() {
  }

  public void invokeCBCollnFileUpdationAsync(Long boundaryID, Long customerID) {
    // An empty map means no policies or collections are linked to the boundary, so no update runs.
    // Otherwise the map's POLICY_ID and COLLECTION_ID lists are used.
    HashMap dcfMap = new DlpPolicyUtil().getCollectionIDsAndPolicyIdsAndCgsAssociated(0, boundaryID);
    if (!dcfMap.isEmpty()) {
      invokeCollnFileUpdation(customerID, (List) dcfMap.get("POLICY_ID"), (List) dcfMap.get("COLLECTION_ID"));
    }
  }

  public void invokeDGCollnFileUpdationAsync(Long customerID, List<Long> policyIdList, List<Long> collnIds)
  {
    invokeCollnFileUpdation(customerID, policyIdList, collnIds);
  }

  public void invokeCGCollnFileUpdationAsync(Long customerID, List<Long> policyIdList, List<Long> collnIds) throws DCAPIException {
    // Both lists must be non-empty; if either is empty, INTERNAL_ERROR is thrown before any file
    // work.
    if ((policyIdList.isEmpty()) || (collnIds.isEmpty())) {
      throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Policy and Collection Id Cannot be Empty", new String[0]);
    }
    invokeCollnFileUpdation(customerID, policyIdList, collnIds);
  }

  public void invokePolicyCollnFileUpdation(Long customerID, List<Long> beforeUpdatePolicyIDs)
    throws DCAPIException
  {
    if (beforeUpdatePolicyIDs.isEmpty()) {
      throw new DCAPIException(DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "PolicyId cannot be Empty", new String[0]);
    }
    // The collection IDs are the key set of the map returned for these policies, copied into an
    // ArrayList.
    List<Long> collectionIDs = new ArrayList(new SMPPolicyDataProvider().getCollectionAssociatedToPolicy(beforeUpdatePolicyIDs, true).keySet());
    invokeCollnFileUpdation(customerID, beforeUpdatePolicyIDs, collectionIDs);
  }

  public void invokeCollnFileUpdation(Long customerID, List<Long> policyIdList, List<Long> collectionIDs) {
    // Any exception from any step is logged at INFO and swallowed, so callers never see the
    // failure and every step after the failing one is skipped.
    try {
      DlpCollnFileHandlingInterface fileHandling = new DlpCollnFileHandling();
      for (Long policyId : policyIdList) {
        fileHandling.generateDLPPolicyJSON(policyId, customerID);
      }

      // The cast needs collectionIDs to be an ArrayList at runtime; any other List type throws
      // ClassCastException, which the catch below logs.
      new DlpConfigHandler().updateVersionsAndGenerateXml((ArrayList)collectionIDs);
      DlpPolicyUtil dlpPolicyUtil = new DlpPolicyUtil();
      for (Long collnId : collectionIDs)
      {
        DataObject policyDO = dlpPolicyUtil.getDlpPolicyMetaJSONData(collnId);
        // A collection whose meta query gives an empty DataObject gets neither the collection meta
        // nor the metadata file.
        if (!policyDO.isEmpty()) {
          fileHandling.generateDLPPolicyCollnMeta(policyDO, collnId, customerID, Integer.valueOf(DlpConstants.DLP));

          fileHandling.generateDLPMetaData(collnId, customerID);
        }
      }
    } catch (Exception ex) {
      LOGGER.log(Level.INFO, "DlpFileSyncService : invokeCollnFileUpdationAsync : Unable to perform DLP File Update Task :: {0}", ex);
    }
  }
}
