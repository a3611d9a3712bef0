// Stand-in for the host server's DLP bridge interface; what other host modules call into the DLP module through (implemented by the module).
package com.me.dc.server.factory.smp;

import java.util.List;

/**
 * The DLP module's entry points for the rest of the host. The implementation is the class bound to
 * {@code dlpapifactory} in dlp-module.properties; obtain it with
 * com.me.dc.server.factory.DLPApiFactoryProvider#getDLPApiFactory().
 */
public interface DLPAPIFACTORY {

    /** Deletes the customer's DLP policies; TRUE when they were deleted. */
    Boolean deleteDLPPolicy(List<Long> policyIDs, Long customerID);

    /** Adjusts the agent settings for a licence change ("migrate" or "reset"). */
    void modifyAgentSettings(String mode);

    /** Switches the DLP schedules on or off. */
    void changeDlpSchedulerState(boolean status);
}
