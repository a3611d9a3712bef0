// Stand-in for the host server's query table; names a real table (or, as DerivedTable, a subquery alias) for SQL built over H2.
package com.adventnet.ds.query;

public class Table {
    final String name;

    public Table(String name) {
        this.name = name;
    }

    public static Table getTable(String name) {
        return new Table(name);
    }

    public String getTableName() {
        return name;
    }

    public String getTableAlias() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Table && name != null && name.equals(((Table) o).name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
