// Stand-in for the host server's query column; a table column, "*", an aggregate (count/distinct/sum) with an optional alias, rendered to SQL over H2.
package com.adventnet.ds.query;

/** Glue: the getters, read by the retriever-action stand-in's sort (DCViewRetrieverAction). */
public class Column {
    String tableAlias;
    String columnName;
    String columnAlias;
    String dataType;
    boolean distinct;
    String function; // null, "COUNT" or "SUM"

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this(tableAlias, columnName);
        this.columnAlias = columnAlias;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    Column copy() {
        Column c = new Column(tableAlias, columnName, columnAlias);
        c.dataType = dataType;
        c.distinct = distinct;
        c.function = function;
        return c;
    }

    /** A new column giving COUNT of this one (COUNT(DISTINCT ..) after distinct()). */
    public Column count() {
        Column c = copy();
        c.function = "COUNT";
        c.columnAlias = null;
        return c;
    }

    /** A new column giving the distinct values of this one (used as distinct().count()). */
    public Column distinct() {
        Column c = copy();
        c.distinct = true;
        return c;
    }

    /** A new column giving SUM of this one. */
    public Column summation() {
        Column c = copy();
        c.function = "SUM";
        c.columnAlias = null;
        return c;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public Column setColumnAlias(String alias) {
        this.columnAlias = alias;
        return this;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Column)) {
            return false;
        }
        Column c = (Column) o;
        return java.util.Objects.equals(tableAlias, c.tableAlias) && java.util.Objects.equals(columnName, c.columnName)
                && java.util.Objects.equals(function, c.function) && distinct == c.distinct;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(tableAlias, columnName, function);
    }

    @Override
    public String toString() {
        String s = (tableAlias == null ? "" : tableAlias + ".") + columnName;
        if (distinct) {
            s = "DISTINCT " + s;
        }
        if (function != null) {
            s = function + "(" + s + ")";
        }
        return columnAlias == null ? s : s + " AS " + columnAlias;
    }
}
