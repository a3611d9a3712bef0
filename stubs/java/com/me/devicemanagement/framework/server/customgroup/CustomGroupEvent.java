// Stand-in for the host server's custom-group change event; a plain event object with the public fields listeners read.
package com.me.devicemanagement.framework.server.customgroup;

import java.util.Properties;

/**
 * A change of one custom group, handed to every registered {@link CustomGroupListener}.
 * {@code cgProperties} carries the details of the change; the keys the host fills (see
 * com.me.dc.customgroup.core.SoMCustomGroupCoreUtil#updateCustomGroupMembers) are customGroupID, customerID, cgCategoryID, modifiedTime,
 * newResourceAdded / newlyAddedResourcesLongList, resourcesRemoved / removedResourcesLongList,
 * newDomainAdded / newlyAddedDomains and domainRemoved / removedDomains.
 * <p>Glue: the constructor (SoMCustomGroupCoreUtil).
 */
public class CustomGroupEvent {

    public Long customGroupID;
    public Long customerID;
    public Properties cgProperties;

    public CustomGroupEvent(Long customGroupID, Long customerID, Properties cgProperties) {
        this.customGroupID = customGroupID;
        this.customerID = customerID;
        this.cgProperties = cgProperties;
    }

    @Override
    public String toString() {
        return "CustomGroupEvent[cg=" + customGroupID + ", customer=" + customerID + ", props=" + cgProperties + "]";
    }
}
