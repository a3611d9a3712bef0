/*
 * Builds the DLP entry for a custom group's usage summary. It first checks that the current login
 * holds the DLP_Read role, then counts the DLP data groups that use the given custom group for
 * that login. It returns null when the role is missing or when any step throws.
 */
package com.me.smp.dlp.core.dataprovider.dlp;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.me.devicemanagement.framework.server.customgroup.CGUsageModuleDetails;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.service.SMPCGDeployments;
import com.me.smp.dlp.core.util.DlpCGResourceUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpCGDeploymentsDataProvider implements SMPCGDeployments {

    private final String sourceClass = DlpCGDeploymentsDataProvider.class
            .getName();

    private static final Logger LOGGER = Logger
            .getLogger("DataLossPreventionLogger");

    @Override
    public CGUsageModuleDetails getCGUsageInModuleDetails(Long customGroupID) {
        // Stays null when the role check fails or an exception is caught, so callers must handle a
        // null result.
        CGUsageModuleDetails cgUsageModuleDetails = null;
        try {
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI()
                    .getLoginID();
            if (SoMUserHandler.isUserInRole(loginId, "DLP_Read")) {
                int dataGroupCount = new DlpCGResourceUtil().getDataGroupCountForCG(customGroupID, loginId);
                cgUsageModuleDetails = new CGUsageModuleDetails();
                cgUsageModuleDetails.setUniqueName("EndpointDLP");
                cgUsageModuleDetails.setCommonInfo(I18N.getMsg("smp.dlp.policy.description", new Object[0]));
                // The count is added in parentheses only when it is nonzero: a count of 3 gives
                // the label followed by " (3)", while 0 leaves the label alone.
                cgUsageModuleDetails.setDisplayName(I18N.getMsg("dc.addon.endpoint_dlp", new Object[0]).concat(dataGroupCount != 0 ? " (" + dataGroupCount + ")" : ""));
                cgUsageModuleDetails.setViewName("DLPDeployedPoliciesForCG");
                cgUsageModuleDetails.setCount(dataGroupCount);
            } else {
                LOGGER.log(Level.INFO, "In class : {0}, method : {1}: User does not have access to DLP module", new Object[]{sourceClass, "getCGUsageInModuleDetails"});
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error in class : " + sourceClass + ", method : getCGUsageInModuleDetails ", ex);
        }
        return cgUsageModuleDetails;
    }
}
