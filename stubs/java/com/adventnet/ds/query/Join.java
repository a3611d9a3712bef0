// Stand-in for the host server's query join; joins two tables (real or derived) on column pairs or on a Criteria, rendered as LEFT/INNER JOIN .. ON.
package com.adventnet.ds.query;

public class Join {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    final Table baseTable;
    final Table referencedTable;
    final String[] baseColumns;
    final String[] referencedColumns;
    Criteria criteria;
    final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(new Table(baseTable), new Table(referencedTable), baseColumns, referencedColumns, joinType);
    }

    public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
    }

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this(new Table(baseTable), new Table(referencedTable), criteria, joinType);
    }

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = null;
        this.referencedColumns = null;
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public String getReferencedTableAlias() {
        return referencedTable.getTableAlias();
    }

    /** Replaces the ON condition (also of a join built from column pairs). */
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public String toString() {
        String on = baseColumns != null && criteria == null
                ? java.util.Arrays.toString(baseColumns) + "=" + java.util.Arrays.toString(referencedColumns)
                : String.valueOf(criteria);
        return (joinType == LEFT_JOIN ? "LEFT JOIN " : "INNER JOIN ") + referencedTable.getTableAlias() + " ON "
                + baseTable.getTableAlias() + ":" + on;
    }
}
