// Stand-in for the host server's SMP core constants; the admin role of each security module the example host carries.
package com.me.smp.common.constants;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SMPCoreConstants {

    /**
     * Module name to the role that makes a login that module's administrator. Callers take
     * {@code values()} as the list of "SMP module admin" role names. The example host carries one
     * security module, EndpointDLP, whose administrator role is DLP_Admin (AaaRole seed row).
     */
    public static final Map<String, String> SMP_MODULE_ADMINS;

    static {
        Map<String, String> admins = new LinkedHashMap<>();
        admins.put("EndpointDLP", "DLP_Admin");
        SMP_MODULE_ADMINS = Collections.unmodifiableMap(admins);
    }

    private SMPCoreConstants() {
    }
}
