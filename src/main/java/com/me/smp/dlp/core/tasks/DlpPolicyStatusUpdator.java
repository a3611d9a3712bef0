/*
 * Handles the "ResourcePolicyUpdate" scheduler task by recording a DLP policy's applied status
 * against computers. String property values are parsed into ids, a status and an applied time.
 * SMPResourceUtil expands the given resource into computers on DLP-supported platforms.
 * DlpResourcePolicyUtil then adds or updates the policy association for those computers. Any parse
 * or lookup failure is logged, and the task ends without writing.
 */
package com.me.smp.dlp.core.tasks;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.smp.common.util.SMPResourceUtil;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.util.DlpResourcePolicyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpPolicyStatusUpdator implements SchedulerExecutionInterface
{
    private static final String SOURCE_CLASS = DlpPolicyStatusUpdator.class.getName();
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    
    @Override
    public void executeTask(final Properties props) {
        String sourceMethod = "executeTask";
        LOGGER.log(Level.INFO, "{0} : {1} : ********** DLP DlpPolicyStatusUpdator Task Starts**************", new Object[] {
            SOURCE_CLASS, sourceMethod});
        // With empty properties, or a missing or different taskName, only the start and end log
        // lines are written.
        if (!props.isEmpty()) {
            String taskName = null;
            if (props.containsKey("taskName")) {
                taskName = props.getProperty("taskName");
            }                     
            // The match is exact and case-sensitive, so "resourcepolicyupdate" does nothing.
            if (taskName != null && taskName.equals("ResourcePolicyUpdate")) {
                resourcePolicyUpdate(props);
            }            
        }
        LOGGER.log(Level.INFO, "{0} : {1} : ********** DLP DlpPolicyStatusUpdator Completed **************", new Object[] {
            SOURCE_CLASS, sourceMethod});
    }

    private void resourcePolicyUpdate(Properties props) {
        try 
        {
            // An absent key yields null, while text that is not numeric throws
            // NumberFormatException, which is caught at the end of this method.
            Long policyID = (props.get("policyID") != null ? Long.parseLong(props.get("policyID").toString()) : null);
            Integer status = (props.get("status") != null ? Integer.parseInt(props.get("status").toString()) : null);
            Long appliedTime = (props.get("appliedTime") != null ? Long.parseLong(props.get("appliedTime").toString()) : null);
            String remarks = (props.get("remarks") != null ? props.get("remarks").toString() : null);
            Long resourceID = (props.get("resourceID") != null ? Long.parseLong(props.get("resourceID").toString()) : null);
            Long customerID = (props.get("customerID") != null ? Long.parseLong(props.get("customerID").toString()) : null);
            // The value is read from the "cgCategory" key and may stay null, in which case it is
            // passed on as null.
            Integer cgCategoryID = props.get("cgCategory") != null ? Integer.parseInt(props.get("cgCategory").toString()) : null;
            
            SMPResourceUtil resourceUtil = new SMPResourceUtil();
            // This lookup runs before the null check below, so it happens even when required
            // values are missing. customerID and cgCategoryID are not part of that check.
            List<Long> resourceIDs = resourceUtil.getComputersForCG(resourceID, cgCategoryID, Arrays.asList(DlpConstants.DLP_SUPPORTED_PLATFORM), customerID);
            
            if (policyID == null || status == null || appliedTime == null || remarks == null || resourceID == null) {
                return;
            }
            
            // An empty computer list writes nothing.
            if(resourceIDs.size() != 0){
                DlpResourcePolicyUtil dlpResourcePolicyUtil = new DlpResourcePolicyUtil();
                dlpResourcePolicyUtil.addOrUpdateResourceAssociatedToPolicy(new ArrayList(resourceIDs), policyID, status, appliedTime, remarks); 
            }        
        }
        catch (Exception e) 
        {
            // The exception is passed as message parameter {1}, so only its text is logged, not
            // its stack trace.
            LOGGER.log(Level.SEVERE, "{0} : Unable to perform resourcePolicyUpdate task :: {1}", new Object[]{SOURCE_CLASS,e});
        } 
    }
}
