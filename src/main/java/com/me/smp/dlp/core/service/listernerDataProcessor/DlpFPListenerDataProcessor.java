/*
 * Applies false-positive tuning when a policy's membership changes. Boundary values and data rules
 * linked to a policy are re-tuned as deployment-tuned for a custom group or its resources, and
 * both kinds are updated when a policy or resource is removed. Each method logs a warning and
 * rethrows, so the calling policy handler decides what a failure means.
 */
package com.me.smp.dlp.core.service.listernerDataProcessor;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;
import com.me.smp.dlp.core.util.CorpBoundaryFPUtil;
import com.me.smp.dlp.core.util.CorpBoundaryUtil;
import com.me.smp.dlp.core.util.DataClassificationFPUtil;
import com.me.smp.dlp.core.util.DataClassificationUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpFPListenerDataProcessor {

    private static Logger logger = Logger.getLogger("DataLossPreventionLogger");


    /**
     * Fetches the boundary values linked to the policy and tunes them for the given resources. A
     * null resList is passed on as a null array, which is how policyModify calls this method.
     */
    public void updateFPBoundariesForCG(Long policyID, Long customGroupID, Long userID, List<Long> resList) throws Exception{
        try{
            List<String> boundaryValuesList = new CorpBoundaryUtil().getCGAssociatedFPBoundaries(policyID);
            new CorpBoundaryFPUtil().updateCorpBoundaryFP(resList == null ? null : resList.toArray(new Long[0]), userID, boundaryValuesList, DlpFalsePositiveConstants.DEPLOYMENT_TUNED, policyID);
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "DlpFPListenerDataProcessor :: updateFPBoundariesForCG :: Exception", ex);
            throw ex;
        }
    }

    /**
     * Looks up the policy's data groups and counts rule occurrences across them. The same count
     * map drives two passes for the single custom group: the removed-rules pass gets only its key
     * set, and the modified-content pass gets the whole map. The customer ID comes from
     * CustomerInfoUtil, not from a parameter.
     */
    public void updateFPRulesForCG(Long customGroupID, Long userID, Long policyID) throws Exception {
        try {
            DataClassificationUtil dataClassificationUtil = new DataClassificationUtil();
            List<Long> dataGroupIDs = dataClassificationUtil.getDataGroupIdsForPolicyId(policyID);
            Map<Long, Long> dataRulesMap = dataClassificationUtil.getDataRulesOccuCount(dataGroupIDs, null);
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            DataClassificationFPUtil dataClassificationFPUtil = new DataClassificationFPUtil();
            // Each pass reads System.currentTimeMillis() on its own, so the two may record
            // slightly different times.
            dataClassificationFPUtil.tuneRemovedRules(Collections.singletonList(customGroupID),
                    userID, dataRulesMap.keySet(), DlpFalsePositiveConstants.DEPLOYMENT_TUNED,
                    System.currentTimeMillis(), customerID);
            dataClassificationFPUtil.tuneModifiedContentRules(Collections.singletonList(customGroupID),
                    userID, dataRulesMap, DlpFalsePositiveConstants.DEPLOYMENT_TUNED, System.currentTimeMillis(), customerID);
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "DlpFPListenerDataProcessor :: updateFPRulesForCG :: Exception", ex);
            throw ex;
        }
    }

    /**
     * A null userID is replaced by the system user's ID, so the updates always have a user.
     * Boundary tuning runs first, and if it throws, the rule update is skipped.
     */
    public void updateFPonPolicyOrResourceDelete(Long policyID, Long[] resourceIDs, Long userID) throws Exception {
        try {
            if(userID == null)
            {
                userID = DMUserHandler.getUserID("DC-SYSTEM-USER");
            }
            new CorpBoundaryFPUtil().updateCorpBoundaryFP(resourceIDs, userID, null, DlpFalsePositiveConstants.POLICY_OR_RESOURCE_REMOVED, policyID);
            new DataClassificationFPUtil().ignoreFPRulesOnPolicyCGDelete(policyID, resourceIDs,userID);
        }
        catch (Exception ex){
            logger.log(Level.WARNING, "DlpFPListenerDataProcessor :: updateFPonPolicyOrResourceDelete :: Exception", ex);
            throw ex;
        }
    }
}
