// Part of the persistence stand-in (no host class the module names); reads and saves DataObjects on H2 (generated ids, update/delete queries).
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.QuerySql;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.me.smp.examplehost.HostDb;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Internal to the persistence stand-in; reached through HostDb.getPersistence() and DataAccess. */
public final class PersistenceEngine implements Persistence {
    public static final PersistenceEngine INSTANCE = new PersistenceEngine();

    private PersistenceEngine() {
    }

    @Override
    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /** Rows of the real tables that have selected columns, de-duplicated by primary key, all-null outer-join rows skipped. */
    @Override
    public DataObject get(SelectQuery query) throws DataAccessException {
        List<QuerySql.Out> outs = new ArrayList<>();
        List<Object[]> result;
        try {
            result = QuerySql.fetchAll(query, outs);
        } catch (QueryConstructionException | SQLException | RuntimeException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        // table -> (column -> index of its first output)
        Map<String, LinkedHashMap<String, Integer>> byTable = new LinkedHashMap<>();
        for (int i = 0; i < outs.size(); i++) {
            QuerySql.Out o = outs.get(i);
            if (o.table != null && o.column != null) {
                byTable.computeIfAbsent(o.table, k -> new LinkedHashMap<>()).putIfAbsent(o.column, i);
            }
        }
        WritableDataObject d = new WritableDataObject();
        Map<String, Set<List<Object>>> seen = new LinkedHashMap<>();
        for (String t : byTable.keySet()) {
            d.tables.put(t, new ArrayList<>());
            seen.put(t, new HashSet<>());
        }
        for (Object[] r : result) {
            for (Map.Entry<String, LinkedHashMap<String, Integer>> e : byTable.entrySet()) {
                LinkedHashMap<String, Object> values = new LinkedHashMap<>();
                boolean allNull = true;
                for (Map.Entry<String, Integer> c : e.getValue().entrySet()) {
                    Object v = r[c.getValue()];
                    values.put(c.getKey(), v);
                    allNull &= v == null;
                }
                if (allNull) {
                    continue;
                }
                HostDb.TableInfo info = HostDb.tableInfo(e.getKey());
                List<Object> key = new ArrayList<>();
                if (info != null && !info.primaryKey.isEmpty() && values.keySet().containsAll(info.primaryKey)) {
                    for (String pk : info.primaryKey) {
                        key.add(values.get(pk));
                    }
                } else {
                    key.addAll(values.values());
                }
                if (seen.get(e.getKey()).add(key)) {
                    d.tables.get(e.getKey()).add(new Row(e.getKey(), values, true));
                }
            }
        }
        return d;
    }

    @Override
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery q = new SelectQueryImpl(Table.getTable(tableName));
        q.addSelectColumn(Column.getColumn(tableName, "*"));
        q.setCriteria(criteria);
        return get(q);
    }

    /** Rows whose columns equal every value set in the template row. */
    DataObject get(String tableName, Row template) throws DataAccessException {
        Criteria c = null;
        for (Map.Entry<String, Object> e : template.values.entrySet()) {
            if (e.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) e.getValue()).getValue() == null) {
                continue;
            }
            Criteria one = new Criteria(Column.getColumn(tableName, e.getKey()), QuerySql.unwrap(e.getValue()), QueryConstants.EQUAL);
            c = c == null ? one : c.and(one);
        }
        return get(tableName, c);
    }

    @Override
    public DataObject add(DataObject dataObject) throws DataAccessException {
        return save(dataObject);
    }

    @Override
    public DataObject update(DataObject dataObject) throws DataAccessException {
        return save(dataObject);
    }

    @Override
    public int update(UpdateQuery query) throws DataAccessException {
        return execute(() -> QuerySql.updateSql(query));
    }

    @Override
    public int delete(DeleteQuery query) throws DataAccessException {
        return execute(() -> QuerySql.deleteSql(query));
    }

    /** Deletes the rows of the criteria's table that match it. */
    @Override
    public int delete(Criteria criteria) throws DataAccessException {
        String table = QuerySql.criteriaTable(criteria);
        if (table == null) {
            throw new DataAccessException("The criteria names no table: " + criteria);
        }
        return delete(table, criteria);
    }

    int delete(String tableName, Criteria criteria) throws DataAccessException {
        return execute(() -> QuerySql.deleteSql(tableName, criteria));
    }

    /** A row read from a file: values converted to the column types of the schema (strings for unknown tables). */
    public static Row rowFromFile(String tableName, Map<String, String> attributes) {
        HostDb.TableInfo info = HostDb.tableInfo(tableName);
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            String col = info == null ? null : info.column(a.getKey());
            values.put(col != null ? col : a.getKey(), col != null ? QuerySql.coerce(a.getValue(), info.columns.get(col)) : a.getValue());
        }
        return new Row(info != null ? info.name : tableName, values, false);
    }

    /** The rows of a DataObject by table, in order. */
    public static Map<String, List<Row>> tablesOf(DataObject dataObject) {
        Map<String, List<Row>> map = new LinkedHashMap<>();
        for (Map.Entry<String, List<Row>> e : ((WritableDataObject) dataObject).tables.entrySet()) {
            map.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        return map;
    }

    // ------------------------------------------------------------------ internals

    private interface SqlSource {
        QuerySql.Sql get();
    }

    private static int execute(SqlSource source) throws DataAccessException {
        QuerySql.Sql sql;
        try {
            sql = source.get();
        } catch (RuntimeException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        try {
            return HostDb.withConnection(true, c -> {
                try (PreparedStatement ps = QuerySql.statement(c, sql)) {
                    return ps.executeUpdate();
                }
            });
        } catch (SQLException | RuntimeException e) {
            throw new DataAccessException(e.getMessage() + " [SQL: " + sql + "]", e);
        }
    }

    /** Inserts the new rows, updates the changed ones and deletes the deleted ones, in one unit. */
    private static DataObject save(DataObject dataObject) throws DataAccessException {
        if (dataObject == null) {
            return null;
        }
        WritableDataObject d = (WritableDataObject) dataObject;
        List<Row> inserts = new ArrayList<>();
        List<Row> updates = new ArrayList<>();
        List<String> order = dependencyOrder(d.tables.keySet());
        for (String t : order) {
            for (Row r : d.tables.get(t)) {
                if (r.original == null) {
                    inserts.add(r);
                } else if (changed(r)) {
                    updates.add(r);
                }
            }
        }
        List<Row> deletes = new ArrayList<>(d.deleted);
        if (inserts.isEmpty() && updates.isEmpty() && deletes.isEmpty()) {
            return d;
        }
        try {
            HostDb.withConnection(true, c -> {
                assignIds(c, d, inserts, updates);
                List<String> reverse = new ArrayList<>(dependencyOrder(tablesOf(deletes)));
                java.util.Collections.reverse(reverse);
                for (String t : reverse) {
                    for (Row r : deletes) {
                        if (r.tableName.equals(t)) {
                            delete(c, r);
                        }
                    }
                }
                for (Row r : inserts) {
                    insert(c, r);
                }
                for (Row r : updates) {
                    update(c, r);
                }
                return null;
            });
        } catch (SQLException | RuntimeException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        for (Row r : inserts) {
            r.original = new LinkedHashMap<>(r.values);
        }
        for (Row r : updates) {
            r.original = new LinkedHashMap<>(r.values);
        }
        d.deleted.clear();
        return d;
    }

    /** Gives every unsaved placeholder its id, then puts the ids in place of the placeholders in all rows. */
    private static void assignIds(Connection c, WritableDataObject d, List<Row> inserts, List<Row> updates) throws SQLException {
        List<Row> rows = new ArrayList<>(inserts);
        rows.addAll(updates);
        for (Row r : rows) {
            HostDb.TableInfo info = info(r.tableName);
            if (info.generatedColumn != null && r.original == null) {
                Object v = r.values.get(info.generatedColumn);
                if (v == null) {
                    r.values.put(info.generatedColumn, HostDb.allocateId(c, info, info.generatedColumn));
                } else if (!(v instanceof UniqueValueHolder)) {
                    Object id = QuerySql.coerce(v, info.columns.get(info.generatedColumn));
                    if (id instanceof Number) {
                        HostDb.noteExplicitId(info, info.generatedColumn, ((Number) id).longValue());
                    }
                }
            }
        }
        for (Row r : rows) {
            for (Object v : r.values.values()) {
                if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).value == null) {
                    UniqueValueHolder h = (UniqueValueHolder) v;
                    h.value = HostDb.allocateId(c, info(h.table), h.column);
                }
            }
        }
        for (List<Row> list : d.tables.values()) {
            for (Row r : list) {
                for (Map.Entry<String, Object> e : r.values.entrySet()) {
                    if (e.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) e.getValue()).value != null) {
                        e.setValue(((UniqueValueHolder) e.getValue()).value);
                    }
                }
            }
        }
    }

    private static void insert(Connection c, Row r) throws SQLException {
        HostDb.TableInfo info = info(r.tableName);
        QuerySql.Sql sql = new QuerySql.Sql();
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (Map.Entry<String, Object> e : r.values.entrySet()) {
            String col = column(info, e.getKey());
            Object v = QuerySql.coerce(e.getValue(), info.columns.get(col));
            e.setValue(v);
            if (v == null) {
                continue;
            }
            cols.append(cols.length() == 0 ? "" : ", ").append(HostDb.quote(col));
            marks.append(marks.length() == 0 ? "?" : ", ?");
            sql.params.add(v);
        }
        sql.text.append("INSERT INTO ").append(HostDb.quote(info.name));
        if (cols.length() == 0) {
            sql.text.append(" DEFAULT VALUES");
        } else {
            sql.text.append(" (").append(cols).append(") VALUES (").append(marks).append(")");
        }
        run(c, sql);
    }

    private static void update(Connection c, Row r) throws SQLException {
        HostDb.TableInfo info = info(r.tableName);
        QuerySql.Sql sql = new QuerySql.Sql();
        sql.text.append("UPDATE ").append(HostDb.quote(info.name)).append(" SET ");
        boolean first = true;
        for (Map.Entry<String, Object> e : r.values.entrySet()) {
            String col = column(info, e.getKey());
            Object v = QuerySql.coerce(e.getValue(), info.columns.get(col));
            e.setValue(v);
            if (r.original.containsKey(e.getKey()) && WritableDataObject.sameValue(v, r.original.get(e.getKey()))) {
                continue;
            }
            sql.text.append(first ? "" : ", ").append(HostDb.quote(col)).append(" = ?");
            sql.params.add(v);
            first = false;
        }
        if (first) {
            return;
        }
        appendKeyFilter(sql, info, r);
        run(c, sql);
    }

    private static void delete(Connection c, Row r) throws SQLException {
        HostDb.TableInfo info = info(r.tableName);
        QuerySql.Sql sql = new QuerySql.Sql();
        sql.text.append("DELETE FROM ").append(HostDb.quote(info.name));
        appendKeyFilter(sql, info, r);
        run(c, sql);
    }

    /** WHERE on the primary key as read (or on every original value when the table has no key). */
    private static void appendKeyFilter(QuerySql.Sql sql, HostDb.TableInfo info, Row r) {
        List<String> cols = info.primaryKey.isEmpty() ? new ArrayList<>(r.original.keySet()) : info.primaryKey;
        sql.text.append(" WHERE ");
        boolean first = true;
        for (String k : cols) {
            Object v = r.original.containsKey(k) ? r.original.get(k) : r.get(k);
            String col = column(info, k);
            sql.text.append(first ? "" : " AND ").append(HostDb.quote(col)).append(" IS NOT DISTINCT FROM ?");
            sql.params.add(QuerySql.coerce(v, info.columns.get(col)));
            first = false;
        }
    }

    private static void run(Connection c, QuerySql.Sql sql) throws SQLException {
        try (PreparedStatement ps = QuerySql.statement(c, sql)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new SQLException(e.getMessage() + " [SQL: " + sql + "]", e.getSQLState(), e);
        }
    }

    private static boolean changed(Row r) {
        for (Map.Entry<String, Object> e : r.values.entrySet()) {
            if (!r.original.containsKey(e.getKey()) || !WritableDataObject.sameValue(e.getValue(), r.original.get(e.getKey()))) {
                return true;
            }
        }
        return false;
    }

    private static HostDb.TableInfo info(String table) {
        HostDb.TableInfo info = HostDb.tableInfo(table);
        if (info == null) {
            throw new IllegalArgumentException("Unknown table " + table);
        }
        return info;
    }

    private static String column(HostDb.TableInfo info, String name) {
        String col = info.column(name);
        if (col == null) {
            throw new IllegalArgumentException("No column " + name + " in table " + info.name);
        }
        return col;
    }

    private static Set<String> tablesOf(List<Row> rows) {
        Set<String> set = new java.util.LinkedHashSet<>();
        for (Row r : rows) {
            set.add(r.tableName);
        }
        return set;
    }

    /** Tables ordered so that referenced (parent) tables come before the tables referring to them. */
    private static List<String> dependencyOrder(Set<String> tables) {
        List<String> remaining = new ArrayList<>(tables);
        List<String> order = new ArrayList<>();
        while (!remaining.isEmpty()) {
            String next = null;
            for (String t : remaining) {
                HostDb.TableInfo info = HostDb.tableInfo(t);
                boolean ready = true;
                if (info != null) {
                    for (String p : info.parents) {
                        if (remaining.contains(p) && !p.equals(t)) {
                            ready = false;
                            break;
                        }
                    }
                }
                if (ready) {
                    next = t;
                    break;
                }
            }
            if (next == null) {
                next = remaining.get(0);
            }
            remaining.remove(next);
            order.add(next);
        }
        return order;
    }
}
