// Stand-in for the host server's licence information API; managed-computer count from the host's ManagedComputer table, server count from the licence.
package com.me.devicemanagement.framework.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.Iterator;

/** Returned by {@code LicenseProvider.getDCLicenseAPI()}; numbers are returned as text, as the host does. */
public class DCLicenseAPI {

    /** ManagedComputer.MANAGED_STATUS of a managed computer. */
    public static final int MANAGED = 61;

    private final License license;

    DCLicenseAPI(License license) {
        this.license = license;
    }

    /** The number of managed computers (ManagedComputer rows with MANAGED_STATUS 61), as text. */
    public String getNoOfComutersManaged() {
        try {
            DataObject managed = DataAccess.get("ManagedComputer",
                    new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), MANAGED, QueryConstants.EQUAL));
            int count = 0;
            for (Iterator rows = managed.getRows("ManagedComputer"); rows.hasNext(); rows.next()) {
                count++;
            }
            return String.valueOf(count);
        } catch (DataAccessException e) {
            throw new IllegalStateException("Cannot count the managed computers", e);
        }
    }

    /** The licensed number of servers, or null when the licence has no server-count property. */
    public String getNoOfServersLicense() {
        return license.getProperty(License.NUMBER_OF_SERVERS);
    }
}
