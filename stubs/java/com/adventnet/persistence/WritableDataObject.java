// Stand-in for the host server's writable data object; rows per table in memory plus the added, updated and deleted rows that a save applies.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QuerySql;
import com.adventnet.ds.query.SortColumn;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public class WritableDataObject implements DataObject {
    final LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
    final List<Row> deleted = new ArrayList<>();

    public WritableDataObject() {
    }

    @Override
    public boolean isEmpty() {
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Iterator getRows(String tableName) {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    @Override
    public Iterator getRows(String tableName, Criteria criteria) throws DataAccessException {
        List<Row> list = new ArrayList<>();
        for (Row r : rows(tableName)) {
            if (matches(r, criteria)) {
                list.add(r);
            }
        }
        return list.iterator();
    }

    /** Rows of the table related (through the join's columns) to a row of the join's other table that meets the criteria. */
    @Override
    public Iterator getRows(String tableName, Criteria criteria, Join join) throws DataAccessException {
        String[] names = QuerySql.joinTables(join);
        String other = names[0].equalsIgnoreCase(tableName) ? names[1] : names[0];
        List<Row> list = new ArrayList<>();
        try {
            for (Row r : rows(tableName)) {
                for (Row o : rows(other)) {
                    BiFunction<String, String, Object> resolver = (t, c) -> t == null || t.equalsIgnoreCase(r.tableName) ? r.get(c)
                            : t.equalsIgnoreCase(o.tableName) ? o.get(c) : null;
                    if (QuerySql.joinMatches(join, resolver) && QuerySql.matches(criteria, resolver)) {
                        list.add(r);
                        break;
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        return list.iterator();
    }

    @Override
    public Row getRow(String tableName) throws DataAccessException {
        List<Row> rows = rows(tableName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) throws DataAccessException {
        for (Row r : rows(tableName)) {
            if (matches(r, criteria)) {
                return r;
            }
        }
        return null;
    }

    @Override
    public Row getFirstRow(String tableName) throws DataAccessException {
        return getRow(tableName);
    }

    @Override
    public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
        Row r = getRow(tableName);
        return r == null ? null : r.get(columnName);
    }

    @Override
    public void addRow(Row row) throws DataAccessException {
        if (row == null) {
            throw new DataAccessException("Cannot add a null row");
        }
        List<Row> rows = tables.computeIfAbsent(tableKey(row.tableName), k -> new ArrayList<>());
        for (Row r : rows) {
            if (r == row) {
                return;
            }
        }
        rows.add(row);
    }

    /**
     * Marks a row changed. A row that is not held itself is matched by primary key and its values are copied into
     * the held row; with no held match it is saved as an update of the database row with that key.
     */
    @Override
    public void updateRow(Row row) throws DataAccessException {
        List<Row> rows = tables.computeIfAbsent(tableKey(row.tableName), k -> new ArrayList<>());
        for (Row r : rows) {
            if (r == row) {
                return;
            }
        }
        List<Object> key = row.keyValues();
        if (key == null) {
            rows.add(row);
            return;
        }
        for (Row r : rows) {
            if (key.equals(r.keyValues())) {
                r.values.putAll(row.values);
                return;
            }
        }
        if (row.original == null) {
            Map<String, Object> pk = new LinkedHashMap<>();
            for (String c : com.me.smp.examplehost.HostDb.tableInfo(row.tableName).primaryKey) {
                pk.put(c, row.get(c));
            }
            row.original = pk;
        }
        rows.add(row);
    }

    @Override
    public void deleteRows(String tableName, Criteria criteria) throws DataAccessException {
        List<Row> rows = rows(tableName);
        for (Iterator<Row> it = rows.iterator(); it.hasNext();) {
            Row r = it.next();
            if (matches(r, criteria)) {
                it.remove();
                if (r.original != null) {
                    deleted.add(r);
                }
            }
        }
    }

    @Override
    public void sortRows(String tableName, SortColumn[] sortColumns) throws DataAccessException {
        rows(tableName).sort((a, b) -> QuerySql.compareRows(sortColumns, a::get, b::get));
    }

    /** The rows of the other object that are new or changed compared with this one. */
    @Override
    public DataObject diff(DataObject other) throws DataAccessException {
        WritableDataObject result = new WritableDataObject();
        for (Map.Entry<String, List<Row>> e : ((WritableDataObject) other).tables.entrySet()) {
            List<Row> mine = rows(e.getKey());
            for (Row o : e.getValue()) {
                Row same = null;
                List<Object> key = o.keyValues();
                for (Row m : mine) {
                    if (key != null ? key.equals(m.keyValues()) : sameValues(o, m)) {
                        same = m;
                        break;
                    }
                }
                if (same == null || !sameValues(o, same)) {
                    result.addRow(o);
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DataObject{");
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append("; ");
        }
        return sb.append('}').toString();
    }

    // ------------------------------------------------------------------ internals

    /** The held list of a table (an empty unheld list when absent). */
    List<Row> rows(String tableName) {
        List<Row> rows = tables.get(tableName);
        if (rows == null) {
            for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
                if (e.getKey().equalsIgnoreCase(tableName)) {
                    return e.getValue();
                }
            }
            return new ArrayList<>();
        }
        return rows;
    }

    private String tableKey(String tableName) {
        for (String k : tables.keySet()) {
            if (k.equalsIgnoreCase(tableName)) {
                return k;
            }
        }
        return tableName;
    }

    private static boolean matches(Row r, Criteria criteria) throws DataAccessException {
        try {
            return QuerySql.matches(criteria, (t, c) -> t == null || t.equalsIgnoreCase(r.tableName) ? r.get(c) : null);
        } catch (IllegalArgumentException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** Whether every value of a equals b's value of that column (numbers by value). */
    static boolean sameValues(Row a, Row b) {
        for (Map.Entry<String, Object> e : a.values.entrySet()) {
            if (!sameValue(e.getValue(), b.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    static boolean sameValue(Object x, Object y) {
        x = QuerySql.unwrap(x);
        y = QuerySql.unwrap(y);
        if (x == null || y == null) {
            return x == y;
        }
        return QuerySql.compare(x, y, true) == 0;
    }
}
