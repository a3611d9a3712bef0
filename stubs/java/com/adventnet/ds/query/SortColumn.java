// Stand-in for the host server's sort column; rendered as an ORDER BY item, also used to sort DataObject rows in memory.
package com.adventnet.ds.query;

public class SortColumn {
    final Column column;
    final boolean ascending;

    public SortColumn(String tableAlias, String columnName, boolean ascending) {
        this(new Column(tableAlias, columnName), ascending);
    }

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    @Override
    public String toString() {
        return column + (ascending ? " ASC" : " DESC");
    }
}
