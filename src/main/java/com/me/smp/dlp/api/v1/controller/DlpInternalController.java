/*
 * Implements DLPAPIFACTORY so that code outside this module can delete DLP policies, change agent
 * settings and switch the DLP scheduler on or off; each method creates a helper and delegates one
 * call to it. Only deleteDLPPolicy catches exceptions, logging them and returning false; the other
 * two methods let exceptions reach the caller.
 */
package com.me.smp.dlp.api.v1.controller;

import com.me.dc.server.factory.smp.DLPAPIFACTORY;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.integration.DlpAddonHandler;
import com.me.smp.dlp.core.util.DlpLicenseUtill;
import com.me.smp.dlp.core.util.DlpPolicyUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpInternalController implements DLPAPIFACTORY {

    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private String sourceClass = DlpInternalController.class.getName();

    @Override
    public Boolean deleteDLPPolicy(List<Long> policyIDs, Long customerID) {
        String sourceMethod = "deleteDLPPolicy";
        // Starts as FALSE, so any exception from the delete yields false instead of propagating.
        Boolean status = Boolean.FALSE;
        try {
            status = new DlpPolicyUtil().deleteDlpPolicy(policyIDs, customerID);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "{0} {1} Exception while deleteDLPPolicy of DLP config : {2}", new Object[]{sourceClass, sourceMethod, ex});
        }
        return status;
    }

    @Override
    public void modifyAgentSettings(String migrate) {
        new DlpLicenseUtill().modifyAgentSettings(migrate);
    }

    @Override
    public void changeDlpSchedulerState(boolean status) {
        // Applies the requested state to the scheduled tasks named by DlpConstants.SCHEDULE_TASKS.
        new DlpAddonHandler().changeDLPSchedulerState(DlpConstants.SCHEDULE_TASKS, status);
    }

}
