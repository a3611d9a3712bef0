/*
 * Tracks setup progress for one user as stored user parameters. Three parameters are set to "true"
 * by the update methods and read back as flags by getDlpOnboardStatus and isFirstDataGroup. The
 * agent check counts records that are not tied to the user.
 */
package com.me.smp.dlp.api.v1.service;

import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.dlp.core.util.DlpCommonUtil;

import java.util.HashMap;

public class DlpOnboardService {

    public HashMap<String, Object> getDlpOnboardStatus(Long userID) throws DataAccessException, SyMException {
    	 HashMap<String, Object> status = new HashMap<>();
    	 // Boolean.valueOf counts only the text "true", in any case, as done; any other stored
    	 // value reads as false.
    	 status.put("dataRuleCreated", Boolean.valueOf(SyMUtil.getUserParameter(userID, "_dlp_DLPUSERDGCREATED")));
    	 status.put("policyDeployed", Boolean.valueOf(SyMUtil.getUserParameter(userID, "_dlp_DLPUSERPOLICYDEPLOYED")));
    	 status.put("policyTuning", Boolean.valueOf(SyMUtil.getUserParameter(userID, "_dlp_DLPUSERPOLICYTUNED")));
    	 // Passes no criteria, so any SecurityManagedResource row makes agentInstalled true for
    	 // every user.
    	 status.put("agentInstalled", !new DlpCommonUtil()
    	 		.getRecord("SecurityManagedResource", null, null).isEmpty());

        return status;
    }
    
    /**
     * Reads the same parameter as dataRuleCreated and inverts it, so this returns true until
     * updateDGOnboardStatus has run for that user.
     */
    public boolean isFirstDataGroup(Long userId) throws SyMException {
    	return !Boolean.valueOf(SyMUtil.getUserParameter(userId, "_dlp_DLPUSERDGCREATED"));
    }

    /**
     * These update methods only ever write "true"; nothing shown sets a step back to not done.
     */
    public void updateDGOnboardStatus(Long userID) throws SyMException { 
    	SyMUtil.updateUserParameter(userID, "_dlp_DLPUSERDGCREATED", "true");
    }

    public void updatePolicyOnboardStatus(Long userID) throws SyMException { 
    	SyMUtil.updateUserParameter(userID, "_dlp_DLPUSERPOLICYDEPLOYED", "true");
    }

    public void updatePolicyTuningOnboardStatus(Long userID) throws SyMException { 
    	SyMUtil.updateUserParameter(userID, "_dlp_DLPUSERPOLICYTUNED", "true");
    }
}
