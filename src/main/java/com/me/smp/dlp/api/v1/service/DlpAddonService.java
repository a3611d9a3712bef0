package com.me.smp.dlp.api.v1.service;

import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.smp.dlp.core.constants.DlpConstants;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets the status of the DLP add-on through the host's add-on framework, which then runs the
 * module's DlpAddonHandler hooks (settings JSONs, the DLP_ADDON_ENABLED customer parameter,
 * schedulers). Any licence or server-count check is the caller's.
 */
public class DlpAddonService {

    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS = DlpAddonService.class.getName();

    /**
     * status is DlpConstants.ENABLE (1), ENABLED_FOR_SPECIFIC_RESOURCE (2) or DISABLE (0); it is
     * handed to the framework as it is. A framework failure is logged and rethrown.
     *
     * @return a short message naming the add-on and the result, e.g. "EndpointDLP Addon Enabled
     * Successfully."
     */
    public String enableAddon(String addonName, int status) throws Exception {
        String sourceMethod = "enableAddon";
        try {
            // List.of throws NullPointerException for a null addonName before the framework is
            // called; that exception is logged and rethrown like any other.
            new SecurityAddonHandlerUtil().updateAddOnStatus(status, List.of(addonName));
            // Only DISABLE gives the disabled message; 2, or any other value, reports enabled.
            String message = addonName + (status == DlpConstants.DISABLE ? " Addon Disabled Successfully." : " Addon Enabled Successfully.");
            LOGGER.log(Level.INFO, "{0} : {1} : {2} (status {3})", new Object[]{SOURCE_CLASS, sourceMethod, message, status});
            return message;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} addon : {2} status : {3} Exception : {4}", new Object[]{SOURCE_CLASS, sourceMethod, addonName, status, exception});
            // The original exception is rethrown, so callers see the framework's own type and
            // message.
            throw exception;
        }
    }
}
