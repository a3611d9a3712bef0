// Stand-in for the host server's add-on service; disables an add-on through the host's add-on framework (SecurityAddonHandlerUtil) and answers with a message.
package com.me.smp.common.api.v1.service;

import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;

import java.util.Collections;

/**
 * Switches add-ons off on behalf of a caller: disabling runs the add-on framework with status 0
 * (the module's add-on hooks, then the stored status). The reply is
 * "&lt;name&gt; Addon Disabled Successfully." when every hook succeeded, else
 * "&lt;name&gt; Addon Disable Failed.".
 */
public class AddonService {

    public AddonService() {
    }

    public String disableAddon(String addonName) {
        if (addonName == null || addonName.isEmpty()) {
            throw new IllegalArgumentException("No add-on name given");
        }
        boolean done = new SecurityAddonHandlerUtil().updateAddOnStatus(0, Collections.singletonList(addonName));
        return done ? addonName + " Addon Disabled Successfully." : addonName + " Addon Disable Failed.";
    }
}
