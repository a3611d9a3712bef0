// Stand-in for the host server's resource lookups; reads a resource's customer and a custom group's category from the host tables Resource and CustomGroup.
package com.me.smp.common.dataprovider;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Read-only lookups of one resource (a computer or a custom group). A lookup that cannot reach the
 * database throws IllegalStateException with the cause.
 */
public final class ResourceDataProvider {

    private ResourceDataProvider() {
    }

    /**
     * CustomGroup.GROUP_CATEGORY of the group; with a customer id, only a group of that customer
     * (Resource.CUSTOMER_ID) counts. -1 when there is no such group.
     */
    public static int getCGCategoryID(Long customGroupID, Long customerID) {
        if (customGroupID == null) {
            return -1;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroup"));
        query.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), customGroupID, QueryConstants.EQUAL);
        if (customerID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));
        try {
            Row row = DataAccess.get(query).getRow("CustomGroup");
            Object category = row == null ? null : row.get("GROUP_CATEGORY");
            return category == null ? -1 : ((Number) category).intValue();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the category of custom group " + customGroupID, e);
        }
    }

    /** Resource.CUSTOMER_ID of the resource; null when unknown. */
    public static Long getCustomerIdForResource(Long resourceID) {
        Object value = resourceValue(resourceID, "CUSTOMER_ID");
        return value == null ? null : ((Number) value).longValue();
    }

    private static Object resourceValue(Long resourceID, String column) {
        if (resourceID == null) {
            return null;
        }
        try {
            DataObject resource = DataAccess.get("Resource",
                    new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            Row row = resource.getRow("Resource");
            return row == null ? null : row.get(column);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read resource " + resourceID, e);
        }
    }
}
