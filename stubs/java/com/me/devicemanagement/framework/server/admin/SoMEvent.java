// Stand-in for the host server's scope-of-management event; a plain event object with the public fields SoM listeners read.
package com.me.devicemanagement.framework.server.admin;

import java.util.Properties;

/**
 * One computer or domain whose scope-of-management state changed, handed to SoM listeners
 * (see com.adventnet.sym.server.admin.SoMHandler). For a computer {@code resourceID} is its Resource id and
 * {@code resourceProperties} holds the Resource columns (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, CUSTOMER_ID, ...);
 * for a domain it holds DOMAIN_NETBIOS_NAME, CUSTOMER_ID and HAS_MANAGED_COMPUTERS (Boolean).
 * <p>Glue: the constructor (com.adventnet.sym.server.admin.SoMCoreUtil).
 */
public class SoMEvent {

    public Long resourceID;
    public Long customerID;
    public Properties resourceProperties;

    public SoMEvent(Long resourceID, Long customerID, Properties resourceProperties) {
        this.resourceID = resourceID;
        this.customerID = customerID;
        this.resourceProperties = resourceProperties;
    }

    @Override
    public String toString() {
        return "SoMEvent[resource=" + resourceID + ", customer=" + customerID + ", props=" + resourceProperties + "]";
    }
}
