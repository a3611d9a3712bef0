// Helper of the host stand-ins (no host class the module names); shared plumbing of the host stand-ins in this package family (ids, optional columns, transactions) over the persistence stand-in.
package com.adventnet.sym.server.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.examplehost.HostDb;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * Not called by the module; used by the host stand-ins (configuration framework, DLP/DCM meta-data APIs, custom
 * groups) to write host tables:
 * <ul>
 * <li>{@link #newRow(String, String)}: a new row whose id column holds a value before the row is saved (the
 * persistence stand-in's placeholder when the schema marks the column generated, otherwise an id allocated now);</li>
 * <li>{@link #setIfPresent}: sets a column only when the host schema has it (host tables keep only the columns the
 * host needs);</li>
 * <li>{@link #inTransaction}: runs work in the thread's transaction, beginning and committing one when none is
 * active.</li>
 * </ul>
 */
public final class HostTableSupport {

    private HostTableSupport() {
    }

    /** Work run by {@link #inTransaction}. */
    public interface Work<T> {
        T run() throws Exception;
    }

    /** A new row of the table whose id column already holds a value (placeholder or allocated id). */
    public static Row newRow(String table, String idColumn) throws DataAccessException {
        Row row = new Row(table);
        if (row.get(idColumn) == null) {
            HostDb.TableInfo info = HostDb.tableInfo(table);
            if (info == null) {
                throw new DataAccessException("Unknown table " + table);
            }
            try {
                long id = HostDb.withConnection(false, c -> HostDb.allocateId(c, info, idColumn));
                row.set(idColumn, id);
            } catch (SQLException e) {
                throw new DataAccessException("Cannot allocate an id for " + table + "." + idColumn, e);
            }
        }
        return row;
    }

    /** True when the host schema has the column in the table. */
    public static boolean hasColumn(String table, String column) {
        HostDb.TableInfo info = HostDb.tableInfo(table);
        return info != null && info.column(column) != null;
    }

    /** Sets the column when the host schema has it; otherwise does nothing. */
    public static void setIfPresent(Row row, String column, Object value) {
        if (hasColumn(row.getTableName(), column)) {
            row.set(column, value);
        }
    }

    /** Runs the work inside the thread's transaction (joining an active one, else beginning and ending its own). */
    public static <T> T inTransaction(Work<T> work) throws Exception {
        UserTransaction tx = SyMUtil.getUserTransaction();
        if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
            return work.run();
        }
        tx.begin();
        try {
            T result = work.run();
            tx.commit();
            return result;
        } catch (Exception | Error e) {
            try {
                if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                    tx.rollback();
                }
            } catch (Exception ignored) {
                // the original failure is reported
            }
            throw e;
        }
    }

    /** The value as a Long (Number or numeric text), or null. */
    public static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The values as Longs (entries that are not numbers are skipped); empty for null. */
    public static List<Long> toLongList(Object values) {
        List<Long> list = new ArrayList<>();
        if (values instanceof Collection) {
            for (Object v : (Collection) values) {
                Long l = toLong(v);
                if (l != null && !list.contains(l)) {
                    list.add(l);
                }
            }
        } else if (values instanceof Object[]) {
            for (Object v : (Object[]) values) {
                Long l = toLong(v);
                if (l != null && !list.contains(l)) {
                    list.add(l);
                }
            }
        } else if (values instanceof org.json.JSONArray) {
            org.json.JSONArray a = (org.json.JSONArray) values;
            for (int i = 0; i < a.length(); i++) {
                Long l = toLong(a.get(i));
                if (l != null && !list.contains(l)) {
                    list.add(l);
                }
            }
        }
        return list;
    }
}
