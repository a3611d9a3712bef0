// Stand-in for the host server's device-control meta-data API (returned by DCMApiFactoryProvider); exposes the host's device-instance table "DCMDeviceInstance" as the derived table "dcmTable" and looks devices up in it.
package com.me.dc.server.factory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Device instances known to the host's device control live in the host table {@value #TABLE}
 * (DEVICE_INSTANCE_ID generated; DEVICE_INSTANCE_PATH; PARENT_DEVICE_INSTANCE_ID = the parent's instance path;
 * DEVICE_TYPE_ID and DEVICE_DETAILS_TYPE_ID = device-control type, null when unknown; CUSTOMER_ID; DEVICE_NAME,
 * SERIAL_NUMBER, VENDOR_HEX_ID, PRODUCT_HEX_ID). Devices are added by
 * com.me.dc.server.factory.DLPMetaDataApi#getDeviceIDFromDB.
 */
public class DCMMetaDataApi {

    /** The host's device-instance table. */
    public static final String TABLE = "DCMDeviceInstance";
    /** Alias of the derived table returned by {@link #getDCMTable()}. */
    public static final String ALIAS = "dcmTable";

    DCMMetaDataApi() {
    }

    /**
     * Logical key to column: deviceInstanceTable -&gt; DCMDeviceInstance (the table itself), deviceInstanceID,
     * deviceInstancePath, parentDeviceInstanceID, deviceTypeID, deviceInstanceDetailsTypeID, deviceInstanceCustomerID.
     * The derived table keeps the column names.
     */
    public HashMap getDCMTableColumn() {
        HashMap<String, String> columns = new LinkedHashMap<>();
        columns.put("deviceInstanceTable", TABLE);
        columns.put("deviceInstanceID", "DEVICE_INSTANCE_ID");
        columns.put("deviceInstancePath", "DEVICE_INSTANCE_PATH");
        columns.put("parentDeviceInstanceID", "PARENT_DEVICE_INSTANCE_ID");
        columns.put("deviceTypeID", "DEVICE_TYPE_ID");
        columns.put("deviceInstanceDetailsTypeID", "DEVICE_DETAILS_TYPE_ID");
        columns.put("deviceInstanceCustomerID", "CUSTOMER_ID");
        return columns;
    }

    /** {@code (SELECT * FROM DCMDeviceInstance) dcmTable}. */
    public DerivedTable getDCMTable() {
        SelectQuery inner = new SelectQueryImpl(Table.getTable(TABLE));
        inner.addSelectColumn(Column.getColumn(TABLE, "*"));
        return new DerivedTable(ALIAS, inner);
    }

    /**
     * Ids of the devices whose instance path is in the list (customer's devices only when customerId is given), one
     * per path found, in the order of the paths; paths without a device are left out.
     */
    public List<Long> getDeviceInstanceIDs(List<String> instancePaths, Long customerId) throws DataAccessException {
        List<Long> ids = new ArrayList<>();
        if (instancePaths == null || instancePaths.isEmpty()) {
            return ids;
        }
        Criteria c = new Criteria(Column.getColumn(TABLE, "DEVICE_INSTANCE_PATH"), instancePaths.toArray(), 8);
        if (customerId != null) {
            c = c.and(new Criteria(Column.getColumn(TABLE, "CUSTOMER_ID"), customerId, 0));
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable(TABLE));
        sq.setCriteria(c);
        sq.addSelectColumn(Column.getColumn(TABLE, "DEVICE_INSTANCE_ID"));
        sq.addSelectColumn(Column.getColumn(TABLE, "DEVICE_INSTANCE_PATH"));
        sq.addSortColumn(new SortColumn(TABLE, "DEVICE_INSTANCE_ID", true));
        DataObject dobj = SyMUtil.getPersistence().get(sq);
        Map<String, Long> byPath = new HashMap<>();
        Iterator it = dobj.getRows(TABLE);
        while (it.hasNext()) {
            Row row = (Row) it.next();
            byPath.putIfAbsent((String) row.get("DEVICE_INSTANCE_PATH"), (Long) row.get("DEVICE_INSTANCE_ID"));
        }
        for (String path : instancePaths) {
            Long id = byPath.get(path);
            if (id != null && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The query, sorted by the device instance path when it has no sort yet. */
    public SelectQuery verifyAndAddNetworkDevicesOrderByClause(SelectQuery query) {
        return addDefaultSort(query);
    }

    /** The query, sorted by the device instance path when it has no sort yet. */
    public SelectQuery verifyAndAddNetworkUsbPrintersOrderByClause(SelectQuery query) {
        return addDefaultSort(query);
    }

    private static SelectQuery addDefaultSort(SelectQuery query) {
        if (query != null && (query.getSortColumns() == null || query.getSortColumns().isEmpty())) {
            query.addSortColumn(new SortColumn(Column.getColumn(ALIAS, "DEVICE_INSTANCE_PATH"), true));
        }
        return query;
    }
}
