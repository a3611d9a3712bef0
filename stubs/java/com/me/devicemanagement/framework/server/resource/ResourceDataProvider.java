// Stand-in for the host server's resource lookups; reads a resource's name from the host's Resource table.
package com.me.devicemanagement.framework.server.resource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ResourceDataProvider {

    private static final Logger LOGGER = Logger.getLogger(ResourceDataProvider.class.getName());

    /** Resource.NAME of the computer or custom group, or null when there is no such resource (or the lookup failed). */
    public static String getResourceName(Long resourceId) {
        if (resourceId == null) {
            return null;
        }
        try {
            DataObject dobj = DataAccess.get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, 0));
            Row row = dobj.getFirstRow("Resource");
            return row == null ? null : (String) row.get("NAME");
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Cannot read the name of resource " + resourceId, e);
            return null;
        }
    }
}
