// Stand-in for the host server's Active Directory / SoM settings helper; reads the per-customer "agents send a unique id" switch from the host's customer parameters.
package com.me.devicemanagement.framework.server.util;

import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;

/**
 * AD-related scope settings per customer. The unique-id switch is the customer parameter
 * {@value #UNIQUE_ID_PARAM} ("true" = on; absent or anything else = off), kept in the host's CustomerParams table.
 * Nothing turns it on by itself; glue: {@link #setUniqueIDStatus} (example host or a test).
 */
public class SoMADUtil {

    /** Customer parameter holding the unique-id switch. */
    public static final String UNIQUE_ID_PARAM = "AGENT_UNIQUE_ID_STATUS";

    private static final SoMADUtil INSTANCE = new SoMADUtil();

    private SoMADUtil() {
    }

    public static SoMADUtil getInstance() {
        return INSTANCE;
    }

    /** True when agents of the customer must identify themselves with a unique value. */
    public boolean getUniqueIDStatus(Long customerId) {
        String value = CustomerParamsHandler.getInstance().getParameterValue(UNIQUE_ID_PARAM, customerId);
        return value != null && Boolean.parseBoolean(value.trim());
    }

    /** Glue: sets the customer's unique-id switch. */
    public void setUniqueIDStatus(Long customerId, boolean status) {
        CustomerParamsHandler.getInstance().addOrUpdateParameter(UNIQUE_ID_PARAM, String.valueOf(status), customerId);
    }
}
