package com.me.smp.dlp.core.filehandling;

import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * Collection file generation for DLP policies: the policy JSON, the collection meta files and the
 * DLP meta data written for deployment. DlpFileSyncService works through this type.
 */
public interface DlpCollnFileHandlingInterface {

    /**
     * Declares no checked exception, unlike the other generators, so an implementation must handle
     * failures or throw unchecked ones.
     */
    void generateDLPPolicyJSON(Long policyID, Long customerID);

    void generateDLPPolicyCollnMeta(Properties props);

    void generateDLPPolicyCollnMeta(DataObject policyDO, Long collectionID, Long customerID, Integer configId) throws Exception;

    void generateDLPMetaData(Properties props) throws SyMException;

    void generateDLPMetaData(Long collectionId, Long customerID) throws SyMException;

    /**
     * targetResourceType is a primitive int, so callers cannot pass null here as they can for the
     * boxed parameters.
     */
    void generateDLPMetaData(Long customerID, HashMap<String, List<Long>> domainResourceMap, Integer targetType, Integer applyType, Integer platFormID, Integer configId, int targetResourceType) throws SyMException;
}
