// Stand-in for the host server's generic SMP data helpers; customer list, record existence checks, platform of a computer and the member computers to notify, all read from the host tables.
package com.me.smp.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.me.smp.common.dataprovider.RBCAQueryProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lookups that cannot reach the database throw IllegalStateException with the cause, except
 * hasAnyRecord, which declares DataAccessException.
 */
public class SMPDataProviderUtil {

    public SMPDataProviderUtil() {
    }

    /** Ids of every customer (host table CustomerInfo), ascending. */
    public static List<Long> getCustomerList() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomerInfo"));
        query.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_ID"));
        query.addSortColumn(new SortColumn(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), true));
        List<Long> customers = new ArrayList<>();
        try {
            Iterator rows = DataAccess.get(query).getRows("CustomerInfo");
            while (rows.hasNext()) {
                customers.add((Long) ((Row) rows.next()).get("CUSTOMER_ID"));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the customers", e);
        }
        return customers;
    }

    /**
     * Member computers of the custom group to send an on-demand request to: members that are
     * managed computers (ManagedComputer.MANAGED_STATUS 61) of the customer (when given), within the
     * login's scope (RBCAQueryProvider), ascending ids, the page {@code start}/{@code limit} (limit 0
     * = no limit). The example host has no distribution servers, so no member is left out as one;
     * the category and {@code resourceKind} arguments do not change the result.
     */
    public List<Long> getNonDSResources(Long customGroupID, Integer cgCategory, int resourceKind, Long customerID,
            Long loginID, int start, int limit) {
        List<Long> resources = new ArrayList<>();
        if (customGroupID == null) {
            return resources;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria managed = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL));
        query.addJoin(new Join("Resource", "ManagedComputer", managed, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupID, QueryConstants.EQUAL);
        if (customerID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.addSortColumn(new SortColumn(Column.getColumn("Resource", "RESOURCE_ID"), true));
        if (start > 0 || limit > 0) {
            query.setRange(new Range(start, limit));
        }
        query = RBCAQueryProvider.getRBCAQueryUsingCG(query, loginID);
        try {
            Iterator rows = DataAccess.get(query).getRows("Resource");
            while (rows.hasNext()) {
                resources.add((Long) ((Row) rows.next()).get("RESOURCE_ID"));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the computers of custom group " + customGroupID, e);
        }
        return resources;
    }

    /** Computer.OS_PLATFORM of the computer (1 = Windows); -1 when it has no Computer row. */
    public int getPlatFormIdForResource(Long resourceID) {
        if (resourceID == null) {
            return -1;
        }
        try {
            Row row = DataAccess.get("Computer",
                    new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL)).getRow("Computer");
            Object platform = row == null ? null : row.get("OS_PLATFORM");
            return platform == null ? -1 : ((Number) platform).intValue();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the platform of resource " + resourceID, e);
        }
    }

    /** True when some row of the table has the value in the column (case-insensitive unless caseSensitive). */
    public boolean hasAnyRecord(String tableName, String columnName, Object value, boolean caseSensitive) throws DataAccessException {
        return hasAnyRecord(tableName, columnName,
                new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL, caseSensitive));
    }

    /** True when some row of the table matches the criteria; the column is the one read back. */
    public boolean hasAnyRecord(String tableName, String columnName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, columnName));
        query.setCriteria(criteria);
        query.setRange(new Range(0, 1));
        return DataAccess.get(query).getRows(tableName).hasNext();
    }
}
