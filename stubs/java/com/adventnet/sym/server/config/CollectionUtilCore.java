// Stand-in for the host server's configuration-collection helpers; reads a collection's configuration, customer, policies, target groups and settings from the host's collection tables.
package com.adventnet.sym.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A configuration collection of the host lives in these host tables (written by {@link ConfigHandlerCore}):
 * Collection(COLLECTION_ID), CollnToCustomerRel(COLLECTION_ID, CUSTOMER_ID), ConfigData(CONFIG_DATA_ID, CONFIG_ID),
 * CfgDataToCollection(CONFIG_DATA_ID, COLLECTION_ID), CFGDataToPolicy(CONFIG_DATA_ID, POLICY_ID),
 * Filter(FILTER_ID), FilterToCollection(FILTER_ID, COLLECTION_ID), FilterToCustomGroupRel(FILTER_ID, GROUP_RESOURCE_ID).
 * Collection also holds COLLECTION_NAME, PLATFORM_ID and the created/modified columns; the collection's own settings
 * (name, configuration type, platform, target/apply type, deploy action, the request's remaining fields, versions,
 * the domains it was published to) are kept as JSON text in ConfigData.CONFIG_DATA.
 * <p>Module API: {@link #getConfigIdForCollectionId}.
 * <p>Glue: {@link #getCustomerId}, {@link #getPolicyIds}, {@link #getTargetGroupIds}, {@link #getConfigDataIds},
 * {@link #getFilterIds}, {@link #getCollectionSettings} / {@link #saveCollectionSettings}.
 */
public class CollectionUtilCore {

    private static final Logger LOGGER = Logger.getLogger(CollectionUtilCore.class.getName());

    /** CONFIG_ID (Integer) of the collection's configuration, or null when the collection is unknown. */
    public static Object getConfigIdForCollectionId(Long collectionId) {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
            sq.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            sq.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, 0));
            sq.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_DATA_ID"));
            sq.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_ID"));
            Row row = SyMUtil.getPersistence().get(sq).getFirstRow("ConfigData");
            return row == null ? null : row.get("CONFIG_ID");
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Cannot read the configuration of collection " + collectionId, e);
            return null;
        }
    }

    /** Glue: the collection's customer (CollnToCustomerRel), or null. */
    public static Long getCustomerId(Long collectionId) throws DataAccessException {
        DataObject dobj = SyMUtil.getPersistence().get("CollnToCustomerRel",
                new Criteria(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"), collectionId, 0));
        Row row = dobj.getFirstRow("CollnToCustomerRel");
        return row == null ? null : (Long) row.get("CUSTOMER_ID");
    }

    /** Glue: CONFIG_DATA_IDs of the collection. */
    public static List<Long> getConfigDataIds(Long collectionId) throws DataAccessException {
        return values("CfgDataToCollection", "COLLECTION_ID", collectionId, "CONFIG_DATA_ID");
    }

    /** Glue: FILTER_IDs of the collection. */
    public static List<Long> getFilterIds(Long collectionId) throws DataAccessException {
        return values("FilterToCollection", "COLLECTION_ID", collectionId, "FILTER_ID");
    }

    /** Glue: policy ids tied to the collection (CFGDataToPolicy of its configuration data). */
    public static List<Long> getPolicyIds(Long collectionId) throws DataAccessException {
        List<Long> ids = new ArrayList<>();
        List<Long> configDataIds = getConfigDataIds(collectionId);
        if (configDataIds.isEmpty()) {
            return ids;
        }
        DataObject dobj = SyMUtil.getPersistence().get("CFGDataToPolicy",
                new Criteria(Column.getColumn("CFGDataToPolicy", "CONFIG_DATA_ID"), configDataIds.toArray(), 8));
        collect(dobj, "CFGDataToPolicy", "POLICY_ID", ids);
        return ids;
    }

    /** Glue: custom-group ids the collection targets (FilterToCustomGroupRel of its filters). */
    public static List<Long> getTargetGroupIds(Long collectionId) throws DataAccessException {
        List<Long> ids = new ArrayList<>();
        List<Long> filterIds = getFilterIds(collectionId);
        if (filterIds.isEmpty()) {
            return ids;
        }
        DataObject dobj = SyMUtil.getPersistence().get("FilterToCustomGroupRel",
                new Criteria(Column.getColumn("FilterToCustomGroupRel", "FILTER_ID"), filterIds.toArray(), 8));
        collect(dobj, "FilterToCustomGroupRel", "GROUP_RESOURCE_ID", ids);
        return ids;
    }

    /** Glue: the stored settings of the collection (ConfigData.CONFIG_DATA as JSON), or null when there are none. */
    public static JSONObject getCollectionSettings(Long collectionId) {
        try {
            Row row = configDataRow(collectionId).getFirstRow("ConfigData");
            Object data = row == null ? null : row.get("CONFIG_DATA");
            return data == null ? null : new JSONObject(data.toString());
        } catch (DataAccessException | RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Cannot read the settings of collection " + collectionId, e);
            return null;
        }
    }

    /** Glue: stores the settings of the collection in ConfigData.CONFIG_DATA of its configuration data. */
    public static void saveCollectionSettings(Long collectionId, JSONObject settings) throws DataAccessException {
        DataObject dobj = configDataRow(collectionId);
        Row row = dobj.getFirstRow("ConfigData");
        if (row == null) {
            throw new DataAccessException("Collection " + collectionId + " has no configuration data");
        }
        row.set("CONFIG_DATA", settings.toString());
        dobj.updateRow(row);
        SyMUtil.getPersistence().update(dobj);
    }

    private static DataObject configDataRow(Long collectionId) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ConfigData"));
        sq.addJoin(new Join("ConfigData", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, 0));
        sq.addSelectColumn(Column.getColumn("ConfigData", "*"));
        return SyMUtil.getPersistence().get(sq);
    }

    private static List<Long> values(String table, String keyColumn, Object key, String valueColumn) throws DataAccessException {
        List<Long> ids = new ArrayList<>();
        DataObject dobj = SyMUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, keyColumn), key, 0));
        collect(dobj, table, valueColumn, ids);
        return ids;
    }

    private static void collect(DataObject dobj, String table, String column, List<Long> into) {
        Iterator it = dobj.getRows(table);
        while (it.hasNext()) {
            Long id = (Long) ((Row) it.next()).get(column);
            if (id != null && !into.contains(id)) {
                into.add(id);
            }
        }
    }
}
