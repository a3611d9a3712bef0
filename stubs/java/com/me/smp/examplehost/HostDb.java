// Stand-in for the host server's database; opens the H2 database under server home, creates the schema, and manages connections and transactions.
package com.me.smp.examplehost;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceEngine;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;
import org.h2.jdbcx.JdbcConnectionPool;

public final class HostDb {
    private static final Logger LOGGER = Logger.getLogger(HostDb.class.getName());
    private static final String[] SCRIPTS = {"host-schema.sql", "dlp-schema.sql", "host-seed.sql", "dlp-seed.sql"};

    private static String openHome;
    private static volatile String openProperty; // the server.home property value the open database belongs to
    private static JdbcConnectionPool pool;
    private static volatile Map<String, TableInfo> tables = new HashMap<>();
    private static final Map<String, String[]> generated = new HashMap<>(); // table -> {column, generator class}
    private static final Map<String, Long> nextIds = new HashMap<>();
    private static final Map<String, Long> startValues = new HashMap<>();
    private static final ThreadLocal<Tx> TX = new ThreadLocal<>();
    private static final UserTransaction USER_TRANSACTION = new ThreadTransaction();

    private HostDb() {
    }

    /** Schema knowledge of one table. */
    public static final class TableInfo {
        public String name;
        /** column name -> java.sql.Types code, in schema order */
        public final LinkedHashMap<String, Integer> columns = new LinkedHashMap<>();
        public final List<String> primaryKey = new ArrayList<>();
        public String generatedColumn;
        public String generatorClass;
        /** tables this table references through foreign keys */
        public final List<String> parents = new ArrayList<>();

        /** The exact column name for a name in any case, or null when the table has no such column. */
        public String column(String name) {
            if (columns.containsKey(name)) {
                return name;
            }
            for (String c : columns.keySet()) {
                if (c.equalsIgnoreCase(name)) {
                    return c;
                }
            }
            return null;
        }
    }

    private static final class Tx {
        final Connection connection;
        boolean rollbackOnly;

        Tx(Connection connection) {
            this.connection = connection;
        }
    }

    /** <server.home> (system property, default ./server-home) as an absolute path. */
    public static Path serverHome() {
        return Paths.get(System.getProperty("server.home", "./server-home")).toAbsolutePath().normalize();
    }

    /**
     * Opens (creating on first use) the database of the current server home; reopens when server.home changed.
     * A new database gets the host and module schema and seed rows.
     */
    public static void open() {
        String property = System.getProperty("server.home", "./server-home");
        if (property.equals(openProperty)) {
            return;
        }
        openFor(property);
    }

    private static synchronized void openFor(String property) {
        if (property.equals(openProperty)) {
            return;
        }
        Path home = Paths.get(property).toAbsolutePath().normalize();
        String key = home.toString();
        if (pool != null && key.equals(openHome)) {
            openProperty = property;
            return;
        }
        close();
        JdbcConnectionPool newPool = null;
        try {
            Path dbDir = home.resolve("db");
            Files.createDirectories(dbDir);
            String url = "jdbc:h2:" + dbDir.resolve("dlp") + ";DB_CLOSE_DELAY=-1";
            newPool = JdbcConnectionPool.create(url, "sa", "");
            newPool.setMaxConnections(64);
            generated.clear();
            List<String[]> scripts = new ArrayList<>();
            for (String name : SCRIPTS) {
                String text = readResource(name);
                if (text == null) {
                    LOGGER.log(Level.WARNING, "HostDb: resource {0} not found on the classpath", name);
                    continue;
                }
                scripts.add(new String[] {name, text});
            }
            for (String[] s : scripts) {
                splitScript(s[1], null); // markers
            }
            try (Connection c = newPool.getConnection()) {
                if (!hasTables(c)) {
                    try {
                        for (String[] s : scripts) {
                            List<String> statements = new ArrayList<>();
                            splitScript(s[1], statements);
                            runStatements(c, s[0], statements);
                        }
                    } catch (SQLException e) {
                        try (Statement st = c.createStatement()) {
                            st.execute("DROP ALL OBJECTS");
                        }
                        throw e;
                    }
                }
            }
            pool = newPool;
            openHome = key;
            nextIds.clear();
            startValues.clear();
            loadSchema();
            openProperty = property;
            LOGGER.log(Level.INFO, "HostDb: opened {0}", url);
        } catch (IOException | SQLException | RuntimeException e) {
            if (newPool != null) {
                try (Connection c = newPool.getConnection(); Statement st = c.createStatement()) {
                    st.execute("SHUTDOWN");
                } catch (SQLException ignored) {
                    // already broken
                }
                newPool.dispose();
            }
            pool = null;
            openHome = null;
            openProperty = null;
            tables = new HashMap<>();
            throw new IllegalStateException("Cannot open the database under " + home + ": " + e.getMessage(), e);
        }
    }

    /** Closes the open database (if any). */
    private static synchronized void close() {
        if (pool == null) {
            return;
        }
        try (Connection c = pool.getConnection(); Statement st = c.createStatement()) {
            st.execute("SHUTDOWN");
        } catch (SQLException e) {
            LOGGER.log(Level.FINE, "HostDb: shutdown", e);
        }
        pool.dispose();
        pool = null;
        openHome = null;
        openProperty = null;
        tables = new HashMap<>();
    }

    /**
     * A connection for the caller to close. While a UserTransaction is active on this thread it is the transaction's
     * connection, and closing it does nothing; otherwise a fresh auto-commit connection.
     */
    public static Connection getConnection() throws SQLException {
        open();
        Tx tx = TX.get();
        if (tx != null) {
            return nonClosing(tx.connection);
        }
        Connection c = pool.getConnection();
        c.setAutoCommit(true);
        return c;
    }

    public static Persistence getPersistence() {
        open();
        return PersistenceEngine.INSTANCE;
    }

    /** A UserTransaction whose begin/commit/rollback drive this thread's connection. */
    public static UserTransaction getUserTransaction() {
        return USER_TRANSACTION;
    }

    /** Work done with a JDBC connection. */
    public interface SqlWork<T> {
        T run(Connection connection) throws SQLException;
    }

    /**
     * Runs work on the thread's transaction connection, or else on a fresh connection (committed as one unit when
     * write is true).
     */
    public static <T> T withConnection(boolean write, SqlWork<T> work) throws SQLException {
        open();
        Tx tx = TX.get();
        if (tx != null) {
            return work.run(tx.connection);
        }
        try (Connection c = pool.getConnection()) {
            c.setAutoCommit(!write);
            try {
                T result = work.run(c);
                if (write) {
                    c.commit();
                }
                return result;
            } catch (SQLException | RuntimeException e) {
                if (write) {
                    c.rollback();
                }
                throw e;
            } finally {
                c.setAutoCommit(true);
            }
        }
    }

    /** Schema of a table (exact name, or any case), or null when there is no such table. */
    public static TableInfo tableInfo(String tableName) {
        if (tableName == null) {
            return null;
        }
        open();
        Map<String, TableInfo> t = tables;
        TableInfo info = t.get(tableName);
        if (info == null) {
            info = t.get("\u0000" + tableName.toUpperCase());
        }
        return info;
    }

    /** Allocates the next generated id of table.column (started by the generator class named in the schema). */
    public static synchronized long allocateId(Connection c, TableInfo info, String column) throws SQLException {
        String key = info.name + "." + column;
        long next = nextIds.getOrDefault(key, Long.MIN_VALUE);
        long start = startValue(column.equals(info.generatedColumn) ? info.generatorClass : null);
        long dbMax = Long.MIN_VALUE;
        try (PreparedStatement ps = c.prepareStatement("SELECT MAX(" + quote(column) + ") FROM " + quote(info.name));
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                long m = rs.getLong(1);
                if (!rs.wasNull()) {
                    dbMax = m;
                }
            }
        }
        long id = Math.max(start, next);
        if (dbMax != Long.MIN_VALUE && dbMax + 1 > id) {
            id = dbMax + 1;
        }
        nextIds.put(key, id + 1);
        return id;
    }

    /** Moves the sequence of table.column past an explicitly given id. */
    public static synchronized void noteExplicitId(TableInfo info, String column, long id) {
        String key = info.name + "." + column;
        if (id + 1 > nextIds.getOrDefault(key, Long.MIN_VALUE)) {
            nextIds.put(key, id + 1);
        }
    }

    /** Quotes an identifier exactly as spelled. */
    public static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    // ---------------------------------------------------------------- internals

    private static long startValue(String generatorClass) {
        if (generatorClass == null) {
            generatorClass = "com.adventnet.db.persistence.LongSequenceGenerator";
        }
        Long cached = startValues.get(generatorClass);
        if (cached != null) {
            return cached;
        }
        long start = 1L;
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Class<?> cls = Class.forName(generatorClass, true, cl != null ? cl : HostDb.class.getClassLoader());
            Object gen = cls.getDeclaredConstructor().newInstance();
            Object v = cls.getMethod("getStartValue").invoke(gen);
            if (v instanceof Number) {
                start = ((Number) v).longValue();
            } else if (v != null) {
                start = Long.parseLong(v.toString().trim());
            }
            startValues.put(generatorClass, start);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            LOGGER.log(Level.WARNING, "HostDb: generator " + generatorClass + " unusable, starting at 1 (not cached)", cause);
        }
        return start;
    }

    private static String readResource(String name) throws IOException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        URL url = cl != null ? cl.getResource(name) : null;
        if (url == null) {
            url = HostDb.class.getClassLoader().getResource(name);
        }
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Splits a script into statements at ';' outside quotes and comments, adding them to out (when not null),
     * and records "-- @generated Table.COLUMN class" markers.
     */
    private static void splitScript(String text, List<String> out) {
        StringBuilder cur = new StringBuilder();
        int n = text.length();
        for (int i = 0; i < n; i++) {
            char ch = text.charAt(i);
            if (ch == '\'' || ch == '"') {
                int j = i + 1;
                while (j < n) {
                    if (text.charAt(j) == ch) {
                        if (j + 1 < n && text.charAt(j + 1) == ch) {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                cur.append(text, i, Math.min(j + 1, n));
                i = j;
            } else if (ch == '-' && i + 1 < n && text.charAt(i + 1) == '-') {
                int end = text.indexOf('\n', i);
                if (end < 0) {
                    end = n;
                }
                String comment = text.substring(i + 2, end).trim();
                if (comment.startsWith("@generated")) {
                    String[] parts = comment.substring("@generated".length()).trim().split("\\s+");
                    int dot = parts[0].lastIndexOf('.');
                    if (parts.length >= 2 && dot > 0) {
                        generated.put(parts[0].substring(0, dot), new String[] {parts[0].substring(dot + 1), parts[1]});
                    } else {
                        LOGGER.log(Level.WARNING, "HostDb: bad marker --{0}", comment);
                    }
                }
                i = end - 1;
            } else if (ch == ';') {
                if (out != null && !cur.toString().trim().isEmpty()) {
                    out.add(cur.toString().trim());
                }
                cur.setLength(0);
            } else {
                cur.append(ch);
            }
        }
        if (out != null && !cur.toString().trim().isEmpty()) {
            out.add(cur.toString().trim());
        }
    }

    private static void runStatements(Connection c, String script, List<String> statements) throws SQLException {
        try (Statement st = c.createStatement()) {
            for (String sql : statements) {
                try {
                    st.execute(sql);
                } catch (SQLException e) {
                    throw new SQLException(script + ": " + e.getMessage() + " in: " + sql, e.getSQLState(), e);
                }
            }
        }
    }

    private static boolean hasTables(Connection c) throws SQLException {
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
            return rs.next() && rs.getLong(1) > 0;
        }
    }

    private static void loadSchema() throws SQLException {
        Map<String, TableInfo> map = new HashMap<>();
        try (Connection c = pool.getConnection(); Statement st = c.createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS"
                    + " WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY TABLE_NAME, ORDINAL_POSITION")) {
                while (rs.next()) {
                    TableInfo t = map.computeIfAbsent(rs.getString(1), k -> {
                        TableInfo info = new TableInfo();
                        info.name = k;
                        return info;
                    });
                    t.columns.put(rs.getString(2), sqlType(rs.getString(3)));
                }
            }
            try (ResultSet rs = st.executeQuery("SELECT k.TABLE_NAME, k.COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS t"
                    + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k ON k.CONSTRAINT_SCHEMA = t.CONSTRAINT_SCHEMA"
                    + " AND k.CONSTRAINT_NAME = t.CONSTRAINT_NAME"
                    + " WHERE t.CONSTRAINT_TYPE = 'PRIMARY KEY' AND t.TABLE_SCHEMA = 'PUBLIC'"
                    + " ORDER BY k.TABLE_NAME, k.ORDINAL_POSITION")) {
                while (rs.next()) {
                    TableInfo t = map.get(rs.getString(1));
                    if (t != null) {
                        t.primaryKey.add(rs.getString(2));
                    }
                }
            }
            try (ResultSet rs = st.executeQuery("SELECT f.TABLE_NAME, p.TABLE_NAME FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS r"
                    + " JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS f ON f.CONSTRAINT_SCHEMA = r.CONSTRAINT_SCHEMA"
                    + " AND f.CONSTRAINT_NAME = r.CONSTRAINT_NAME"
                    + " JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS p ON p.CONSTRAINT_SCHEMA = r.UNIQUE_CONSTRAINT_SCHEMA"
                    + " AND p.CONSTRAINT_NAME = r.UNIQUE_CONSTRAINT_NAME"
                    + " WHERE f.TABLE_SCHEMA = 'PUBLIC'")) {
                while (rs.next()) {
                    TableInfo t = map.get(rs.getString(1));
                    if (t != null && !t.parents.contains(rs.getString(2)) && !rs.getString(1).equals(rs.getString(2))) {
                        t.parents.add(rs.getString(2));
                    }
                }
            }
        }
        for (Map.Entry<String, String[]> g : generated.entrySet()) {
            TableInfo t = map.get(g.getKey());
            if (t == null) {
                LOGGER.log(Level.WARNING, "HostDb: @generated marker for unknown table {0}", g.getKey());
                continue;
            }
            t.generatedColumn = t.column(g.getValue()[0]);
            t.generatorClass = g.getValue()[1];
            if (t.generatedColumn == null) {
                LOGGER.log(Level.WARNING, "HostDb: @generated marker for unknown column {0}.{1}", new Object[] {g.getKey(), g.getValue()[0]});
            }
        }
        Map<String, TableInfo> all = new HashMap<>(map);
        for (TableInfo t : map.values()) {
            all.putIfAbsent("\u0000" + t.name.toUpperCase(), t);
        }
        tables = all;
    }

    private static int sqlType(String h2Type) {
        String t = h2Type.toUpperCase();
        switch (t) {
            case "BIGINT":
                return Types.BIGINT;
            case "INTEGER":
                return Types.INTEGER;
            case "SMALLINT":
                return Types.SMALLINT;
            case "TINYINT":
                return Types.TINYINT;
            case "BOOLEAN":
                return Types.BOOLEAN;
            case "CHARACTER VARYING":
            case "VARCHAR_IGNORECASE":
                return Types.VARCHAR;
            case "CHARACTER":
                return Types.CHAR;
            case "CHARACTER LARGE OBJECT":
                return Types.CLOB;
            case "DOUBLE PRECISION":
                return Types.DOUBLE;
            case "REAL":
                return Types.REAL;
            case "NUMERIC":
            case "DECIMAL":
                return Types.NUMERIC;
            case "DATE":
                return Types.DATE;
            case "TIMESTAMP":
                return Types.TIMESTAMP;
            default:
                return Types.OTHER;
        }
    }

    private static Connection nonClosing(Connection target) {
        boolean[] closed = {false};
        return (Connection) Proxy.newProxyInstance(HostDb.class.getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "close":
                            closed[0] = true;
                            return null;
                        case "isClosed":
                            return closed[0] || target.isClosed();
                        default:
                            try {
                                return method.invoke(target, args);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                    }
                });
    }

    /** The thread-bound transaction: begin takes a connection with auto-commit off; commit/rollback end it. */
    private static final class ThreadTransaction implements UserTransaction {
        @Override
        public void begin() throws NotSupportedException, SystemException {
            if (TX.get() != null) {
                throw new NotSupportedException("A transaction is already active on this thread");
            }
            open();
            try {
                Connection c = pool.getConnection();
                c.setAutoCommit(false);
                TX.set(new Tx(c));
            } catch (SQLException e) {
                throw systemException(e);
            }
        }

        @Override
        public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException,
                IllegalStateException, SystemException {
            Tx tx = TX.get();
            if (tx == null) {
                throw new IllegalStateException("No transaction is active on this thread");
            }
            TX.remove();
            try {
                if (tx.rollbackOnly) {
                    tx.connection.rollback();
                    throw new RollbackException("The transaction was marked for rollback");
                }
                tx.connection.commit();
            } catch (SQLException e) {
                try {
                    tx.connection.rollback();
                } catch (SQLException ignored) {
                    // already failing
                }
                throw systemException(e);
            } finally {
                release(tx.connection);
            }
        }

        @Override
        public void rollback() throws IllegalStateException, SecurityException, SystemException {
            Tx tx = TX.get();
            if (tx == null) {
                throw new IllegalStateException("No transaction is active on this thread");
            }
            TX.remove();
            try {
                tx.connection.rollback();
            } catch (SQLException e) {
                throw systemException(e);
            } finally {
                release(tx.connection);
            }
        }

        @Override
        public void setRollbackOnly() throws IllegalStateException, SystemException {
            Tx tx = TX.get();
            if (tx == null) {
                throw new IllegalStateException("No transaction is active on this thread");
            }
            tx.rollbackOnly = true;
        }

        @Override
        public int getStatus() {
            Tx tx = TX.get();
            if (tx == null) {
                return Status.STATUS_NO_TRANSACTION;
            }
            return tx.rollbackOnly ? Status.STATUS_MARKED_ROLLBACK : Status.STATUS_ACTIVE;
        }

        @Override
        public void setTransactionTimeout(int seconds) {
            // no timeouts in the stand-in
        }

        private static void release(Connection c) {
            try {
                c.setAutoCommit(true);
                c.close();
            } catch (SQLException ignored) {
                // the database may have been closed meanwhile
            }
        }

        private static SystemException systemException(SQLException e) {
            SystemException se = new SystemException(e.getMessage());
            se.initCause(e);
            return se;
        }
    }
}
