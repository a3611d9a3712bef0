// Stand-in for the host server's table row; column values of one row, with a generated-id placeholder for new rows of tables with a generated key.
package com.adventnet.persistence;

import com.me.smp.examplehost.HostDb;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Glue: {@link #getTableName()} (the host-table helpers of the stand-ins). */
public class Row {
    final String tableName;
    final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    /** Values as last read from or written to the database; null for a row not saved yet. */
    Map<String, Object> original;

    public Row(String tableName) {
        HostDb.TableInfo info = HostDb.tableInfo(tableName);
        this.tableName = info != null ? info.name : tableName;
        if (info != null && info.generatedColumn != null) {
            values.put(info.generatedColumn, new UniqueValueHolder(this.tableName, info.generatedColumn));
        }
    }

    /** A row read from the database (or a file). */
    Row(String tableName, Map<String, Object> values, boolean persisted) {
        this.tableName = tableName;
        this.values.putAll(values);
        this.original = persisted ? new LinkedHashMap<>(values) : null;
    }

    public String getTableName() {
        return tableName;
    }

    public void set(String columnName, Object value) {
        String key = keyFor(columnName);
        values.put(key != null ? key : canonical(columnName), value);
    }

    public Object get(String columnName) {
        String key = keyFor(columnName);
        return key == null ? null : values.get(key);
    }

    /** Names of the columns that were set or read (for a row read from the database: every selected column). */
    public List<String> getColumns() {
        return new ArrayList<>(values.keySet());
    }

    private String keyFor(String columnName) {
        if (values.containsKey(columnName)) {
            return columnName;
        }
        for (String k : values.keySet()) {
            if (k.equalsIgnoreCase(columnName)) {
                return k;
            }
        }
        return null;
    }

    private String canonical(String columnName) {
        HostDb.TableInfo info = HostDb.tableInfo(tableName);
        String c = info == null ? null : info.column(columnName);
        return c != null ? c : columnName;
    }

    /** Primary key values (null when the table has no key or a key value is missing or not generated yet). */
    List<Object> keyValues() {
        HostDb.TableInfo info = HostDb.tableInfo(tableName);
        if (info == null || info.primaryKey.isEmpty()) {
            return null;
        }
        List<Object> key = new ArrayList<>();
        for (String c : info.primaryKey) {
            Object v = com.adventnet.ds.query.QuerySql.unwrap(get(c));
            if (v == null) {
                return null;
            }
            key.add(com.adventnet.ds.query.QuerySql.coerce(v, info.columns.get(c)));
        }
        return key;
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
