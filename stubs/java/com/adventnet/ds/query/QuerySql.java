// Part of the persistence stand-in (no host class the module names); turns the query objects into parameterised H2 SQL, types result values, and evaluates Criteria in memory.
package com.adventnet.ds.query;

import com.adventnet.persistence.UniqueValueHolder;
import com.me.smp.examplehost.HostDb;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Pattern;

/** Internal to the persistence stand-in (used by the persistence, RelationalAPI and DBUtil stand-ins). */
public final class QuerySql {
    private QuerySql() {
    }

    /** One output column of a select. */
    public static final class Out {
        public String label;      // what DataSet.getValue(String) matches (alias, else column name)
        public String qualifier;  // table alias the value is read from (null for expressions)
        public String table;      // real table the value comes from (null for derived/aggregate/expression)
        public String column;     // column name in that table
        public String kind;       // "COUNT", "SUM", "CHAR" or null
        public Integer sqlType;   // expected java.sql.Types code, when known
    }

    /** SQL text with its parameters in order. */
    public static final class Sql {
        public final StringBuilder text = new StringBuilder();
        public final List<Object> params = new ArrayList<>();

        Sql add(String s) {
            text.append(s);
            return this;
        }

        Sql param(Object v) {
            text.append('?');
            params.add(v);
            return this;
        }

        @Override
        public String toString() {
            return text + " " + params;
        }
    }

    /** A select ready to run. */
    public static final class Prepared {
        public final Sql sql = new Sql();
        public final List<Out> outs = new ArrayList<>();
    }

    // =================================================================== public entry points

    private static Prepared prepare(SelectQuery query) throws QueryConstructionException {
        Prepared p = new Prepared();
        try {
            p.outs.addAll(renderSelect((SelectQueryImpl) query, p.sql, new IdentityHashMap<>(), false));
        } catch (RuntimeException e) {
            throw new QueryConstructionException("Cannot build SQL for " + describe(query) + ": " + e, e);
        }
        return p;
    }

    public static PreparedStatement statement(Connection c, Sql sql) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql.text.toString());
        try {
            for (int i = 0; i < sql.params.size(); i++) {
                ps.setObject(i + 1, unwrap(sql.params.get(i)));
            }
        } catch (SQLException | RuntimeException e) {
            ps.close();
            throw e;
        }
        return ps;
    }

    public static DataSet execute(SelectQuery query, Connection c) throws QueryConstructionException, SQLException {
        Prepared p = prepare(query);
        PreparedStatement ps = statement(c, p.sql);
        try {
            return new DataSet(ps, ps.executeQuery(), p.outs);
        } catch (SQLException e) {
            ps.close();
            throw new SQLException(e.getMessage() + " [SQL: " + p.sql + "]", e.getSQLState(), e);
        }
    }

    /** Runs the select (on the thread's transaction connection if any) and returns every row, typed. */
    public static List<Object[]> fetchAll(SelectQuery query, List<Out> outs) throws QueryConstructionException, SQLException {
        Prepared p = prepare(query);
        outs.addAll(p.outs);
        return HostDb.withConnection(false, c -> {
            List<Object[]> rows = new ArrayList<>();
            try (PreparedStatement ps = statement(c, p.sql); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object[] row = new Object[p.outs.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = read(rs, i + 1, p.outs.get(i));
                    }
                    rows.add(row);
                }
            } catch (SQLException e) {
                throw new SQLException(e.getMessage() + " [SQL: " + p.sql + "]", e.getSQLState(), e);
            }
            return rows;
        });
    }

    /** UPDATE of the query's table; joins become "WHERE _ROWID_ IN (SELECT .. joins ..)". */
    public static Sql updateSql(UpdateQuery query) {
        UpdateQueryImpl u = (UpdateQueryImpl) query;
        HostDb.TableInfo info = realTable(u.tableName);
        Sql sql = new Sql().add("UPDATE ").add(HostDb.quote(info.name)).add(" SET ");
        boolean first = true;
        for (Map.Entry<String, Object> e : u.updateColumns.entrySet()) {
            String col = info.column(e.getKey());
            if (col == null) {
                throw new IllegalArgumentException("No column " + e.getKey() + " in " + info.name);
            }
            sql.add(first ? "" : ", ").add(HostDb.quote(col)).add(" = ").param(coerce(e.getValue(), info.columns.get(col)));
            first = false;
        }
        appendRowFilter(sql, info.name, u.joins, u.criteria);
        return sql;
    }

    public static Sql deleteSql(DeleteQuery query) {
        DeleteQueryImpl d = (DeleteQueryImpl) query;
        HostDb.TableInfo info = realTable(d.tableName);
        Sql sql = new Sql().add("DELETE FROM ").add(HostDb.quote(info.name));
        appendRowFilter(sql, info.name, d.joins, d.criteria);
        return sql;
    }

    /** DELETE FROM table WHERE criteria (all rows for null criteria). */
    public static Sql deleteSql(String tableName, Criteria criteria) {
        HostDb.TableInfo info = realTable(tableName);
        Sql sql = new Sql().add("DELETE FROM ").add(HostDb.quote(info.name));
        appendRowFilter(sql, info.name, new ArrayList<>(), criteria);
        return sql;
    }

    /** The table of the first column named in the criteria. */
    public static String criteriaTable(Criteria c) {
        if (c == null) {
            return null;
        }
        if (c.isLeaf()) {
            return c.column.tableAlias;
        }
        String t = criteriaTable(c.left);
        return t != null ? t : criteriaTable(c.right);
    }

    /** A copy of the query selecting only COUNT(table.column), without sorting or range. */
    public static SelectQuery countQuery(SelectQuery query, String table, String column) {
        SelectQueryImpl q = copy((SelectQueryImpl) query);
        q.selectColumns = new ArrayList<>();
        q.selectColumns.add(new Column(table, column).count());
        q.sortColumns = new ArrayList<>();
        q.range = null;
        q.groupBy = null;
        q.distinct = false;
        return q;
    }

    /** A column giving MAX/MIN/COUNT/SUM of the given one. */
    public static Column aggregate(Column column, String function) {
        Column c = column.copy();
        c.function = function.toUpperCase(Locale.ROOT);
        c.columnAlias = null;
        return c;
    }

    /** Names of the two tables of a join (base, referenced). */
    public static String[] joinTables(Join j) {
        return new String[] {j.baseTable.name, j.referencedTable.name};
    }

    /** Whether the join condition holds for the values given by resolver(table, column). */
    public static boolean joinMatches(Join j, BiFunction<String, String, Object> resolver) {
        if (j.criteria != null || j.baseColumns == null) {
            return j.criteria == null || matches(j.criteria, resolver);
        }
        for (int i = 0; i < j.baseColumns.length; i++) {
            Object a = unwrap(resolver.apply(j.baseTable.name, j.baseColumns[i]));
            Object b = unwrap(resolver.apply(j.referencedTable.name, j.referencedColumns[i]));
            if (a == null || b == null || compare(a, b, true) != 0) {
                return false;
            }
        }
        return true;
    }

    /** Evaluates the criteria in memory on the values given by resolver(table, column). */
    public static boolean matches(Criteria c, BiFunction<String, String, Object> resolver) {
        if (c == null) {
            return true;
        }
        if (!c.isLeaf()) {
            return c.isAnd ? matches(c.left, resolver) && matches(c.right, resolver)
                    : matches(c.left, resolver) || matches(c.right, resolver);
        }
        Object actual = unwrap(resolver.apply(c.column.tableAlias, c.column.columnName));
        Object v = c.value;
        if (v instanceof DerivedColumn) {
            throw new IllegalArgumentException("A subquery criteria cannot be evaluated in memory: " + c);
        }
        if (v instanceof Column) {
            v = resolver.apply(((Column) v).tableAlias, ((Column) v).columnName);
        }
        v = unwrap(v);
        List<Object> list = listOf(v);
        int op = c.comparator;
        if (list != null && (op == QueryConstants.EQUAL || op == QueryConstants.NOT_EQUAL)) {
            op = op == QueryConstants.EQUAL ? QueryConstants.IN : QueryConstants.NOT_IN;
        }
        switch (op) {
            case QueryConstants.EQUAL:
                return v == null ? actual == null : actual != null && compare(actual, v, c.caseSensitive) == 0;
            case QueryConstants.NOT_EQUAL:
                return v == null ? actual != null : actual != null && compare(actual, v, c.caseSensitive) != 0;
            case QueryConstants.IN:
            case QueryConstants.NOT_IN: {
                if (list == null) {
                    list = new ArrayList<>();
                    list.add(v);
                }
                boolean found = false;
                boolean hasNull = false;
                for (Object o : list) {
                    o = unwrap(o);
                    if (o == null) {
                        hasNull = true;
                    } else if (actual != null && compare(actual, o, c.caseSensitive) == 0) {
                        found = true;
                    }
                }
                if (op == QueryConstants.IN) {
                    return found || (hasNull && actual == null);
                }
                return actual != null && !found;
            }
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
            case QueryConstants.CONTAINS: {
                if (actual == null || v == null) {
                    return false;
                }
                String pattern = op == QueryConstants.CONTAINS ? ".*" + Pattern.quote(v.toString()) + ".*"
                        : likeRegex(v.toString());
                int flags = op == QueryConstants.CONTAINS || !c.caseSensitive ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
                boolean m = Pattern.compile(pattern, flags | Pattern.DOTALL).matcher(actual.toString()).matches();
                return op == QueryConstants.NOT_LIKE ? !m : m;
            }
            case QueryConstants.GREATER_EQUAL:
                return actual != null && v != null && compare(actual, v, c.caseSensitive) >= 0;
            case QueryConstants.GREATER_THAN:
                return actual != null && v != null && compare(actual, v, c.caseSensitive) > 0;
            case QueryConstants.LESS_EQUAL:
                return actual != null && v != null && compare(actual, v, c.caseSensitive) <= 0;
            case QueryConstants.LESS_THAN:
                return actual != null && v != null && compare(actual, v, c.caseSensitive) < 0;
            default:
                throw new IllegalArgumentException("Unknown comparator " + c.comparator);
        }
    }

    /** Orders two rows (values by column name) by the sort columns; nulls first when ascending. */
    public static int compareRows(SortColumn[] sortColumns, Function<String, Object> a, Function<String, Object> b) {
        for (SortColumn s : sortColumns) {
            Object x = unwrap(a.apply(s.column.columnName));
            Object y = unwrap(b.apply(s.column.columnName));
            int r;
            if (x == null || y == null) {
                r = x == null ? (y == null ? 0 : -1) : 1;
            } else {
                r = compare(x, y, true);
            }
            if (r != 0) {
                return s.ascending ? r : -r;
            }
        }
        return 0;
    }

    /** Compares two non-null values: numbers by value across types, strings optionally ignoring case. */
    public static int compare(Object a, Object b, boolean caseSensitive) {
        a = unwrap(a);
        b = unwrap(b);
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = toBoolean(a);
            Boolean y = toBoolean(b);
            if (x != null && y != null) {
                return Boolean.compare(x, y);
            }
        }
        BigDecimal x = toDecimal(a);
        BigDecimal y = toDecimal(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        String s = a.toString();
        String t = b.toString();
        return caseSensitive ? s.compareTo(t) : s.compareToIgnoreCase(t);
    }

    /** Converts a value to what a column of the given java.sql.Types code holds. */
    public static Object coerce(Object v, Integer sqlType) {
        v = unwrap(v);
        if (v == null || sqlType == null) {
            return v;
        }
        try {
            switch (sqlType) {
                case Types.BIGINT:
                    if (v instanceof Number) {
                        return ((Number) v).longValue();
                    }
                    if (v instanceof Boolean) {
                        return (Boolean) v ? 1L : 0L;
                    }
                    return Long.valueOf(v.toString().trim());
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    if (v instanceof Number) {
                        return ((Number) v).intValue();
                    }
                    if (v instanceof Boolean) {
                        return (Boolean) v ? 1 : 0;
                    }
                    return Integer.valueOf(v.toString().trim());
                case Types.BOOLEAN:
                    Boolean b = toBoolean(v);
                    return b != null ? b : v;
                case Types.VARCHAR:
                case Types.CHAR:
                case Types.CLOB:
                    return v instanceof String ? v : v.toString();
                default:
                    return v;
            }
        } catch (NumberFormatException e) {
            return v;
        }
    }

    /** The value of a generated-id placeholder, else the value itself. */
    public static Object unwrap(Object v) {
        return v instanceof UniqueValueHolder ? ((UniqueValueHolder) v).getValue() : v;
    }

    // =================================================================== reading

    static Object read(ResultSet rs, int index, Out out) throws SQLException {
        Object raw = rs.getObject(index);
        if (raw == null) {
            return null;
        }
        if (raw instanceof java.sql.Clob) {
            java.sql.Clob clob = (java.sql.Clob) raw;
            raw = clob.getSubString(1, (int) clob.length());
        }
        if ("COUNT".equals(out.kind)) {
            return ((Number) raw).intValue();
        }
        if ("SUM".equals(out.kind)) {
            return raw instanceof Number ? ((Number) raw).longValue() : raw;
        }
        if ("CHAR".equals(out.kind)) {
            return raw.toString();
        }
        if (out.sqlType != null) {
            return coerce(raw, out.sqlType);
        }
        if (raw instanceof BigDecimal && ((BigDecimal) raw).scale() <= 0) {
            return ((BigDecimal) raw).longValue();
        }
        return raw;
    }

    static int indexOf(List<Out> outs, String label) {
        for (int i = 0; i < outs.size(); i++) {
            if (outs.get(i).label != null && outs.get(i).label.equalsIgnoreCase(label)) {
                return i;
            }
        }
        int dot = label.lastIndexOf('.');
        if (dot > 0) {
            String t = label.substring(0, dot);
            String c = label.substring(dot + 1);
            for (int i = 0; i < outs.size(); i++) {
                Out o = outs.get(i);
                if (o.qualifier != null && o.qualifier.equalsIgnoreCase(t) && c.equalsIgnoreCase(o.column)) {
                    return i;
                }
            }
        }
        for (int i = 0; i < outs.size(); i++) {
            if (outs.get(i).column != null && outs.get(i).column.equalsIgnoreCase(label)) {
                return i;
            }
        }
        return -1;
    }

    static String toDebugSql(SelectQuery q) {
        Sql sql = new Sql();
        renderSelect((SelectQueryImpl) q, sql, new IdentityHashMap<>(), false);
        return sql.toString();
    }

    // =================================================================== rendering

    /** The tables of one select, by alias. */
    private static final class Scope {
        final SelectQueryImpl query;
        final Map<String, Table> tables = new LinkedHashMap<>();
        final Map<Object, List<Out>> cache;
        List<Column> select;

        Scope(SelectQueryImpl query, Map<Object, List<Out>> cache) {
            this.query = query;
            this.cache = cache;
            register(query.baseTable);
            for (Join j : query.joins) {
                register(j.baseTable);
                register(j.referencedTable);
            }
        }

        private void register(Table t) {
            String key = t.name;
            if (!(t instanceof DerivedTable)) {
                String known = resolve(key);
                if (known != null) {
                    key = known;
                } else {
                    HostDb.TableInfo info = HostDb.tableInfo(key);
                    if (info != null) {
                        key = info.name;
                    }
                }
            }
            Table old = tables.get(key);
            if (old == null || (!(old instanceof DerivedTable) && t instanceof DerivedTable)) {
                tables.put(key, t);
            }
        }

        /** The name a table goes by in this query (schema spelling for real tables). */
        String canon(String name) {
            String a = resolve(name);
            return a != null ? a : name;
        }

        String resolve(String alias) {
            if (alias == null || tables.containsKey(alias)) {
                return alias;
            }
            for (String a : tables.keySet()) {
                if (a.equalsIgnoreCase(alias)) {
                    return a;
                }
            }
            return null;
        }

        boolean isDerived(String alias) {
            return tables.get(alias) instanceof DerivedTable;
        }

        /** Output columns of a table in scope (schema columns of a real table, select list of a derived one). */
        List<Out> columnsOf(String alias) {
            Table t = tables.get(alias);
            if (t instanceof DerivedTable) {
                return outsOf(((DerivedTable) t).query, cache);
            }
            HostDb.TableInfo info = HostDb.tableInfo(t.name);
            if (info == null) {
                throw new IllegalArgumentException("Unknown table " + t.name);
            }
            List<Out> list = new ArrayList<>();
            for (Map.Entry<String, Integer> e : info.columns.entrySet()) {
                Out o = new Out();
                o.label = e.getKey();
                o.qualifier = alias;
                o.table = info.name;
                o.column = e.getKey();
                o.sqlType = e.getValue();
                list.add(o);
            }
            return list;
        }

        /** The output (name, type, source) of alias.column. */
        Out find(String alias, String column) {
            for (Out o : columnsOf(alias)) {
                if (o.label.equals(column)) {
                    return o;
                }
            }
            for (Out o : columnsOf(alias)) {
                if (o.label.equalsIgnoreCase(column)) {
                    return o;
                }
            }
            return null;
        }
    }

    private static List<Out> outsOf(Object query, Map<Object, List<Out>> cache) {
        List<Out> outs = cache.get(query);
        if (outs == null) {
            Object first = query instanceof UnionQueryImpl ? ((UnionQueryImpl) query).left : query;
            outs = renderSelect((SelectQueryImpl) first, new Sql(), cache, true);
            cache.put(query, outs);
        }
        return outs;
    }

    private static List<Out> renderSelect(SelectQueryImpl q, Sql sql, Map<Object, List<Out>> cache, boolean derived) {
        Scope s = new Scope(q, cache);
        List<Column> cols = q.selectColumns.isEmpty() ? List.of(new Column(null, "*")) : q.selectColumns;
        s.select = cols;
        List<Out> outs = new ArrayList<>();
        Set<String> labels = new HashSet<>();
        sql.add("SELECT ");
        if (q.distinct) {
            sql.add("DISTINCT ");
        }
        boolean first = true;
        for (Column c : cols) {
            if ("*".equals(c.columnName) && c.function == null && !(c instanceof CaseExpression)) {
                List<String> aliases = new ArrayList<>();
                if (c.tableAlias == null) {
                    aliases.addAll(orderedAliases(s));
                } else {
                    String a = s.resolve(c.tableAlias);
                    if (a == null) {
                        throw new IllegalArgumentException("Table " + c.tableAlias + " is not in the query");
                    }
                    aliases.add(a);
                }
                for (String a : aliases) {
                    for (Out inner : s.columnsOf(a)) {
                        sql.add(first ? "" : ", ").add(HostDb.quote(a)).add(".").add(HostDb.quote(inner.label));
                        first = false;
                        Out o = new Out();
                        o.label = inner.label;
                        o.qualifier = a;
                        o.table = s.isDerived(a) ? null : inner.table;
                        o.column = inner.label;
                        o.kind = inner.kind;
                        o.sqlType = inner.sqlType;
                        uniqueLabel(sql, o, labels, derived);
                        outs.add(o);
                    }
                }
                continue;
            }
            sql.add(first ? "" : ", ");
            first = false;
            Out o = appendColumn(c, s, sql);
            if (c.columnAlias != null) {
                o.label = c.columnAlias;
                sql.add(" AS ").add(HostDb.quote(c.columnAlias));
                labels.add(c.columnAlias);
            } else {
                uniqueLabel(sql, o, labels, derived);
            }
            outs.add(o);
        }
        appendFromWhere(s, sql);
        if (q.groupBy != null && !q.groupBy.columns.isEmpty()) {
            sql.add(" GROUP BY ");
            boolean f = true;
            for (Column c : q.groupBy.columns) {
                sql.add(f ? "" : ", ");
                f = false;
                appendColumn(c, s, sql);
            }
        }
        if (!q.sortColumns.isEmpty()) {
            sql.add(" ORDER BY ");
            boolean f = true;
            for (SortColumn sc : q.sortColumns) {
                sql.add(f ? "" : ", ");
                f = false;
                Column selected = selectedByAlias(s, sc.column);
                if (selected != null) {
                    sql.add(HostDb.quote(selected.columnAlias));
                } else {
                    appendColumn(sc.column, s, sql);
                }
                sql.add(sc.ascending ? " ASC" : " DESC");
            }
        }
        if (q.range != null) {
            if (q.range.numOfObjects > 0) {
                sql.add(" LIMIT ").param(q.range.numOfObjects);
            }
            if (q.range.startIndex > 0) {
                sql.add(" OFFSET ").param(q.range.startIndex);
            }
        }
        return outs;
    }

    /** In a derived table every output needs a distinct name: a repeated name gets a suffix. */
    private static void uniqueLabel(Sql sql, Out o, Set<String> labels, boolean derived) {
        if (o.label == null) {
            return;
        }
        if (derived && labels.contains(o.label)) {
            int n = 2;
            while (labels.contains(o.label + "_" + n)) {
                n++;
            }
            o.label = o.label + "_" + n;
            sql.add(" AS ").add(HostDb.quote(o.label));
        }
        labels.add(o.label);
    }

    /** A select column that the sort column refers to by alias (only when the sort column carries one). */
    private static Column selectedByAlias(Scope s, Column sort) {
        if (sort.columnAlias == null) {
            return null;
        }
        for (Column c : s.select) {
            if (sort.columnAlias.equals(c.columnAlias)) {
                return c;
            }
        }
        return null;
    }

    private static List<String> orderedAliases(Scope s) {
        return new ArrayList<>(s.tables.keySet());
    }

    /** Appends the expression of a column (no alias) and describes its output. */
    private static Out appendColumn(Column c, Scope s, Sql sql) {
        Out o = new Out();
        if (c instanceof CaseExpression) {
            CaseExpression ce = (CaseExpression) c;
            sql.add("CASE");
            Integer type = null;
            for (int i = 0; i < ce.whens.size(); i++) {
                sql.add(" WHEN ");
                appendCriteria(ce.whens.get(i), s, sql);
                sql.add(" THEN ");
                type = appendOperand(ce.thens.get(i), s, sql, type);
            }
            if (ce.elseValue != null) {
                sql.add(" ELSE ");
                type = appendOperand(ce.elseValue, s, sql, type);
            }
            sql.add(" END");
            o.label = ce.columnAlias;
            o.sqlType = type;
            return o;
        }
        if (c instanceof DerivedColumn) {
            sql.add("(");
            renderSelect((SelectQueryImpl) ((DerivedColumn) c).subQuery, sql, s.cache, true);
            sql.add(")");
            o.label = c.columnAlias;
            return o;
        }
        String fn = c.function;
        if (fn != null) {
            sql.add(fn).add("(");
            if (c.distinct) {
                sql.add("DISTINCT ");
            }
        }
        Out ref = null;
        if ("*".equals(c.columnName)) {
            sql.add("*");
        } else {
            ref = appendPlainColumn(c, s, sql);
        }
        if (fn != null) {
            sql.add(")");
        }
        o.label = c.columnName;
        if (ref != null) {
            o.qualifier = ref.qualifier;
            o.column = ref.column;
            o.sqlType = ref.sqlType;
            o.kind = ref.kind;
            if (fn == null) {
                o.table = ref.table;
            }
        }
        if (fn != null) {
            o.table = null;
            switch (fn) {
                case "COUNT":
                    o.kind = "COUNT";
                    o.sqlType = Types.INTEGER;
                    break;
                case "SUM":
                    o.kind = "SUM";
                    o.sqlType = Types.BIGINT;
                    break;
                default: // MAX, MIN keep the column's type
                    break;
            }
        }
        if ("CHAR".equalsIgnoreCase(c.dataType)) {
            o.kind = "CHAR";
            o.sqlType = Types.VARCHAR;
        }
        return o;
    }

    /** Appends "alias"."column" (exact spelling of the schema / derived select list) and returns what it refers to. */
    private static Out appendPlainColumn(Column c, Scope s, Sql sql) {
        Out o = new Out();
        o.column = c.columnName;
        if (c.tableAlias == null) {
            sql.add(HostDb.quote(c.columnName));
            return o;
        }
        String alias = s.resolve(c.tableAlias);
        if (alias == null) {
            // not a table of this query: maybe the alias "Table.COLUMN" of a select column
            for (Column sel : s.select) {
                if (sel != c && sel.columnAlias != null && sel.columnAlias.equalsIgnoreCase(c.tableAlias + "." + c.columnName)
                        && !(sel instanceof CaseExpression) && sel.function == null && !"*".equals(sel.columnName)) {
                    return appendPlainColumn(sel, s, sql);
                }
            }
            sql.add(HostDb.quote(c.tableAlias)).add(".").add(HostDb.quote(c.columnName));
            return o;
        }
        Out ref = s.find(alias, c.columnName);
        String name = ref != null ? ref.label : c.columnName;
        sql.add(HostDb.quote(alias)).add(".").add(HostDb.quote(name));
        o.qualifier = alias;
        o.column = name;
        if (ref != null) {
            o.sqlType = ref.sqlType;
            o.kind = ref.kind;
            o.table = s.isDerived(alias) ? null : ref.table;
        }
        return o;
    }

    /** Type of a column reference (for coercing values compared with it). */
    private static Integer typeOf(Column c, Scope s) {
        if (c.function != null) {
            return "COUNT".equals(c.function) ? Integer.valueOf(Types.INTEGER) : "SUM".equals(c.function) ? Integer.valueOf(Types.BIGINT) : null;
        }
        if (c instanceof CaseExpression || c.tableAlias == null || s == null) {
            return null;
        }
        String alias = s.resolve(c.tableAlias);
        if (alias == null) {
            return null;
        }
        Out ref = s.find(alias, c.columnName);
        return ref == null ? null : ref.sqlType;
    }

    private static Integer appendOperand(Object v, Scope s, Sql sql, Integer type) {
        if (v instanceof Column) {
            Out o = appendColumn((Column) v, s, sql);
            return type != null ? type : o.sqlType;
        }
        sql.param(unwrap(v));
        return type;
    }

    private static void appendFromWhere(Scope s, Sql sql) {
        SelectQueryImpl q = s.query;
        sql.add(" FROM ");
        appendTableRef(s, s.canon(q.baseTable.name), sql);
        Set<String> present = new HashSet<>();
        present.add(s.canon(q.baseTable.name));
        List<Join> remaining = new ArrayList<>(q.joins);
        while (!remaining.isEmpty()) {
            Join next = null;
            boolean swap = false;
            for (Join j : remaining) {
                if (present.contains(s.canon(j.baseTable.name)) && !present.contains(s.canon(j.referencedTable.name)) && onReady(j, present, s.canon(j.referencedTable.name), s)) {
                    next = j;
                    break;
                }
                if (present.contains(s.canon(j.referencedTable.name)) && !present.contains(s.canon(j.baseTable.name)) && onReady(j, present, s.canon(j.baseTable.name), s)) {
                    next = j;
                    swap = true;
                    break;
                }
            }
            if (next == null) {
                next = remaining.get(0);
                swap = present.contains(s.canon(next.referencedTable.name)) && !present.contains(s.canon(next.baseTable.name));
            }
            remaining.remove(next);
            String added = s.canon(swap ? next.baseTable.name : next.referencedTable.name);
            String type = next.joinType == Join.LEFT_JOIN ? (swap ? " RIGHT JOIN " : " LEFT JOIN ") : " INNER JOIN ";
            sql.add(type);
            appendTableRef(s, added, sql);
            sql.add(" ON ");
            appendJoinCondition(next, s, sql);
            present.add(added);
        }
        if (q.criteria != null) {
            sql.add(" WHERE ");
            appendCriteria(q.criteria, s, sql);
        }
    }

    /** Whether every table the join condition names (other than the table being added) is already joined. */
    private static boolean onReady(Join j, Set<String> present, String adding, Scope s) {
        if (j.criteria == null) {
            return true;
        }
        Set<String> names = new HashSet<>();
        collectTables(j.criteria, names);
        for (String n : names) {
            String a = s.resolve(n);
            if (a != null && !a.equals(adding) && !present.contains(a)) {
                return false;
            }
        }
        return true;
    }

    private static void collectTables(Criteria c, Set<String> names) {
        if (c.isLeaf()) {
            if (c.column.tableAlias != null) {
                names.add(c.column.tableAlias);
            }
            if (c.value instanceof Column && !(c.value instanceof DerivedColumn) && ((Column) c.value).tableAlias != null) {
                names.add(((Column) c.value).tableAlias);
            }
        } else {
            collectTables(c.left, names);
            collectTables(c.right, names);
        }
    }

    private static void appendJoinCondition(Join j, Scope s, Sql sql) {
        if (j.criteria != null || j.baseColumns == null) {
            if (j.criteria == null) {
                sql.add("1=1");
            } else {
                appendCriteria(j.criteria, s, sql);
            }
            return;
        }
        for (int i = 0; i < j.baseColumns.length; i++) {
            sql.add(i == 0 ? "" : " AND ");
            appendPlainColumn(new Column(j.baseTable.name, j.baseColumns[i]), s, sql);
            sql.add(" = ");
            appendPlainColumn(new Column(j.referencedTable.name, j.referencedColumns[i]), s, sql);
        }
    }

    private static void appendTableRef(Scope s, String alias, Sql sql) {
        Table t = s.tables.get(alias);
        if (t instanceof DerivedTable) {
            sql.add("(");
            appendQuery(((DerivedTable) t).query, sql, s.cache);
            sql.add(") ").add(HostDb.quote(alias));
        } else {
            sql.add(HostDb.quote(alias));
        }
    }

    private static void appendQuery(Object query, Sql sql, Map<Object, List<Out>> cache) {
        if (query instanceof UnionQueryImpl) {
            UnionQueryImpl u = (UnionQueryImpl) query;
            sql.add("(");
            appendQuery(u.left, sql, cache);
            sql.add(u.retainDuplicates ? ") UNION ALL (" : ") UNION (");
            appendQuery(u.right, sql, cache);
            sql.add(")");
        } else {
            List<Out> outs = renderSelect((SelectQueryImpl) query, sql, cache, true);
            cache.putIfAbsent(query, outs);
        }
    }

    private static void appendCriteria(Criteria c, Scope s, Sql sql) {
        if (!c.isLeaf()) {
            sql.add("(");
            appendCriteria(c.left, s, sql);
            sql.add(c.isAnd ? " AND " : " OR ");
            appendCriteria(c.right, s, sql);
            sql.add(")");
            return;
        }
        int op = c.comparator;
        Object v = c.value;
        boolean ci = !c.caseSensitive;
        if (v instanceof DerivedColumn) {
            appendColumn(c.column, s, sql);
            sql.add(op == QueryConstants.NOT_IN || op == QueryConstants.NOT_EQUAL ? " NOT IN (" : " IN (");
            renderSelect((SelectQueryImpl) ((DerivedColumn) v).subQuery, sql, s.cache, true);
            sql.add(")");
            return;
        }
        if (v instanceof Column) {
            String sym = symbol(op);
            if (sym == null) {
                throw new IllegalArgumentException("Comparator " + op + " cannot compare two columns");
            }
            sql.add(ci ? "UPPER(" : "");
            appendColumn(c.column, s, sql);
            sql.add(ci ? ")" : "").add(" ").add(sym).add(" ").add(ci ? "UPPER(" : "");
            appendColumn((Column) v, s, sql);
            sql.add(ci ? ")" : "");
            return;
        }
        v = unwrap(v);
        List<Object> list = listOf(v);
        if (list != null && (op == QueryConstants.EQUAL || op == QueryConstants.NOT_EQUAL)) {
            op = op == QueryConstants.EQUAL ? QueryConstants.IN : QueryConstants.NOT_IN;
        }
        Integer type = typeOf(c.column, s);
        switch (op) {
            case QueryConstants.EQUAL:
            case QueryConstants.NOT_EQUAL:
            case QueryConstants.GREATER_EQUAL:
            case QueryConstants.GREATER_THAN:
            case QueryConstants.LESS_EQUAL:
            case QueryConstants.LESS_THAN:
                if (v == null) {
                    if (op != QueryConstants.EQUAL && op != QueryConstants.NOT_EQUAL) {
                        sql.add("1=0");
                        return;
                    }
                    appendColumn(c.column, s, sql);
                    sql.add(op == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL");
                    return;
                }
                Object value = coerce(v, type);
                boolean upper = ci && value instanceof String;
                sql.add(upper ? "UPPER(" : "");
                appendColumn(c.column, s, sql);
                sql.add(upper ? ")" : "").add(" ").add(symbol(op)).add(" ");
                if (upper) {
                    sql.add("UPPER(").param(value).add(")");
                } else {
                    sql.param(value);
                }
                return;
            case QueryConstants.IN:
            case QueryConstants.NOT_IN: {
                if (list == null) {
                    list = new ArrayList<>();
                    list.add(v);
                }
                List<Object> values = new ArrayList<>();
                boolean hasNull = false;
                for (Object o : list) {
                    o = unwrap(o);
                    if (o == null) {
                        hasNull = true;
                    } else {
                        values.add(coerce(o, type));
                    }
                }
                boolean in = op == QueryConstants.IN;
                if (values.isEmpty()) {
                    if (in && hasNull) {
                        appendColumn(c.column, s, sql);
                        sql.add(" IS NULL");
                    } else if (!in && hasNull) {
                        appendColumn(c.column, s, sql);
                        sql.add(" IS NOT NULL");
                    } else {
                        sql.add(in ? "1=0" : "1=1");
                    }
                    return;
                }
                boolean upperIn = ci && values.get(0) instanceof String;
                sql.add("(").add(upperIn ? "UPPER(" : "");
                appendColumn(c.column, s, sql);
                sql.add(upperIn ? ")" : "").add(in ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) {
                    sql.add(i == 0 ? "" : ", ");
                    if (upperIn) {
                        sql.add("UPPER(").param(values.get(i)).add(")");
                    } else {
                        sql.param(values.get(i));
                    }
                }
                sql.add(")");
                if (hasNull) {
                    sql.add(in ? " OR " : " AND ");
                    appendColumn(c.column, s, sql);
                    sql.add(in ? " IS NULL" : " IS NOT NULL");
                }
                sql.add(")");
                return;
            }
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
            case QueryConstants.CONTAINS: {
                if (v == null) {
                    sql.add("1=0");
                    return;
                }
                String pattern = escapeLike(v.toString());
                pattern = op == QueryConstants.CONTAINS ? "%" + pattern + "%" : pattern.replace('*', '%');
                boolean upperLike = ci || op == QueryConstants.CONTAINS;
                sql.add(upperLike ? "UPPER(" : "").add("CAST(");
                appendColumn(c.column, s, sql);
                sql.add(" AS VARCHAR)").add(upperLike ? ")" : "").add(op == QueryConstants.NOT_LIKE ? " NOT LIKE " : " LIKE ");
                if (upperLike) {
                    sql.add("UPPER(").param(pattern).add(")");
                } else {
                    sql.param(pattern);
                }
                sql.add(" ESCAPE '\\'");
                return;
            }
            default:
                throw new IllegalArgumentException("Unknown comparator " + op);
        }
    }

    private static String symbol(int op) {
        switch (op) {
            case QueryConstants.EQUAL:
                return "=";
            case QueryConstants.NOT_EQUAL:
                return "<>";
            case QueryConstants.GREATER_EQUAL:
                return ">=";
            case QueryConstants.GREATER_THAN:
                return ">";
            case QueryConstants.LESS_EQUAL:
                return "<=";
            case QueryConstants.LESS_THAN:
                return "<";
            default:
                return null;
        }
    }

    /** WHERE for UPDATE/DELETE: the criteria directly, or through the joins as _ROWID_ IN (SELECT ..). */
    private static void appendRowFilter(Sql sql, String table, List<Join> joins, Criteria criteria) {
        SelectQueryImpl q = new SelectQueryImpl(new Table(table));
        q.joins.addAll(joins);
        q.criteria = criteria;
        Scope s = new Scope(q, new IdentityHashMap<>());
        s.select = new ArrayList<>();
        if (joins.isEmpty()) {
            if (criteria != null) {
                sql.add(" WHERE ");
                appendCriteria(criteria, s, sql);
            }
            return;
        }
        sql.add(" WHERE _ROWID_ IN (SELECT ").add(HostDb.quote(s.canon(table))).add("._ROWID_");
        appendFromWhere(s, sql);
        sql.add(")");
    }

    // =================================================================== helpers

    private static HostDb.TableInfo realTable(String name) {
        HostDb.TableInfo info = HostDb.tableInfo(name);
        if (info == null) {
            throw new IllegalArgumentException("Unknown table " + name);
        }
        return info;
    }

    private static SelectQueryImpl copy(SelectQueryImpl q) {
        SelectQueryImpl c = new SelectQueryImpl(q.baseTable);
        c.selectColumns = new ArrayList<>(q.selectColumns);
        c.joins = new ArrayList<>(q.joins);
        c.criteria = q.criteria;
        c.groupBy = q.groupBy;
        c.sortColumns = new ArrayList<>(q.sortColumns);
        c.range = q.range;
        c.distinct = q.distinct;
        return c;
    }

    /** The elements of an array or collection value, or null for a single value. */
    private static List<Object> listOf(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v.getClass().isArray()) {
            int n = Array.getLength(v);
            List<Object> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                list.add(Array.get(v, i));
            }
            return list;
        }
        return null;
    }

    private static Boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        if (v != null) {
            String s = v.toString().trim();
            if (s.equalsIgnoreCase("true") || s.equals("1")) {
                return Boolean.TRUE;
            }
            if (s.equalsIgnoreCase("false") || s.equals("0")) {
                return Boolean.FALSE;
            }
        }
        return null;
    }

    private static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            return Double.isFinite(d) ? BigDecimal.valueOf(d) : null;
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static String escapeLike(String s) {
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private static String likeRegex(String pattern) {
        List<String> parts = new ArrayList<>();
        for (String part : pattern.split("\\*", -1)) {
            parts.add(Pattern.quote(part));
        }
        return String.join(".*", parts);
    }

    private static String describe(SelectQuery q) {
        SelectQueryImpl s = (SelectQueryImpl) q;
        return "SelectQuery(" + s.baseTable + ", " + s.selectColumns + ", " + s.joins + ", " + s.criteria + ")";
    }
}
