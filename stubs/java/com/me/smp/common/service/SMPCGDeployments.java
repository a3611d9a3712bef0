// Stand-in for the host server's per-module custom-group usage provider interface; a module reports how it uses a custom group.
package com.me.smp.common.service;

import com.me.devicemanagement.framework.server.customgroup.CGUsageModuleDetails;

public interface SMPCGDeployments {

    /** How the module uses the custom group; null when the current user may not see the module. */
    CGUsageModuleDetails getCGUsageInModuleDetails(Long customGroupID);
}
