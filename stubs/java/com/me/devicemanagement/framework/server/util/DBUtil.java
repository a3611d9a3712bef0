// Stand-in for the host server's DB helper; small lookups (values, counts, max/min) run as real queries on H2 through the persistence stand-in.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.QuerySql;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DBUtil {
    private static final Logger LOGGER = Logger.getLogger(DBUtil.class.getName());

    private DBUtil() {
    }

    /** The values of one column of the given rows, in order (a mutable ArrayList). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List getColumnValuesAsList(Iterator rows, String columnName) {
        List list = new ArrayList();
        while (rows != null && rows.hasNext()) {
            list.add(((Row) rows.next()).get(columnName));
        }
        return list;
    }

    /** returnColumn of the first row whose criteriaColumn equals criteriaValue, or null. */
    public static Object getValueFromDB(String tableName, String criteriaColumn, Object criteriaValue, String returnColumn) throws DataAccessException {
        SelectQuery q = new SelectQueryImpl(Table.getTable(tableName));
        q.addSelectColumn(Column.getColumn(tableName, returnColumn));
        q.setCriteria(new Criteria(Column.getColumn(tableName, criteriaColumn), criteriaValue, QueryConstants.EQUAL));
        List<Object[]> rows = fetch(q);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    /** The rows whose column equals the value, or null when there are none. */
    public static DataObject getDataObjectFromDB(String tableName, String columnName, Object value) throws DataAccessException {
        DataObject d = DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL));
        return d.isEmpty() ? null : d;
    }

    /** COUNT(table.column) over the rows matching the criteria (all rows for null). */
    public static int getRecordCount(String tableName, String columnName, Criteria criteria) throws DataAccessException {
        SelectQuery q = new SelectQueryImpl(Table.getTable(tableName));
        q.setCriteria(criteria);
        return getRecordCount(q, tableName, columnName);
    }

    /** COUNT(table.column) over the rows of the query (its tables, joins and criteria; the query is not changed). */
    public static int getRecordCount(SelectQuery query, String tableName, String columnName) throws DataAccessException {
        List<Object[]> rows = fetch(QuerySql.countQuery(query, tableName, columnName));
        return rows.isEmpty() || rows.get(0)[0] == null ? 0 : ((Number) rows.get(0)[0]).intValue();
    }

    /** MAX of each column over the matching rows, by column name (null values when there are no rows). */
    public static HashMap<String, Object> getMaxOfValues(String tableName, String[] columnNames, Criteria criteria) throws DataAccessException {
        SelectQuery q = new SelectQueryImpl(Table.getTable(tableName));
        for (String c : columnNames) {
            q.addSelectColumn(QuerySql.aggregate(Column.getColumn(tableName, c), "MAX"));
        }
        q.setCriteria(criteria);
        List<Object[]> rows = fetch(q);
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < columnNames.length; i++) {
            map.put(columnNames[i], rows.isEmpty() ? null : rows.get(0)[i]);
        }
        return map;
    }

    /** MIN of the column over the matching rows, or null. */
    public static Object getMinOfValue(String tableName, String columnName, Criteria criteria) throws DataAccessException {
        SelectQuery q = new SelectQueryImpl(Table.getTable(tableName));
        q.addSelectColumn(QuerySql.aggregate(Column.getColumn(tableName, columnName), "MIN"));
        q.setCriteria(criteria);
        List<Object[]> rows = fetch(q);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    public static int getIteratorSize(Iterator iterator) {
        int n = 0;
        while (iterator != null && iterator.hasNext()) {
            iterator.next();
            n++;
        }
        return n;
    }

    /** Runs the query and returns its result rows (each an array of the selected values); empty on failure (logged). */
    public static List<Object[]> executeCountQuery(SelectQuery query) {
        try {
            return fetch(query);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "DBUtil.executeCountQuery failed", e);
            return new ArrayList<>();
        }
    }

    private static List<Object[]> fetch(SelectQuery q) throws DataAccessException {
        try {
            return QuerySql.fetchAll(q, new ArrayList<>());
        } catch (QueryConstructionException | SQLException | RuntimeException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }
}
