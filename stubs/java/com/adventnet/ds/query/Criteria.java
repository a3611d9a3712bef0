// Stand-in for the host server's query criteria; an immutable condition tree rendered to parameterised SQL and also evaluated in memory on rows.
package com.adventnet.ds.query;

public class Criteria {
    // leaf
    final Column column;
    final Object value;
    final int comparator;
    final boolean caseSensitive;
    // node
    final Criteria left;
    final Criteria right;
    final boolean isAnd;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.left = null;
        this.right = null;
        this.isAnd = false;
    }

    private Criteria(Criteria left, Criteria right, boolean isAnd) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.caseSensitive = true;
        this.left = left;
        this.right = right;
        this.isAnd = isAnd;
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(this, other, true);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria and(Column column, Object value, int comparator, boolean caseSensitive) {
        return and(new Criteria(column, value, comparator, caseSensitive));
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria(this, other, false);
    }

    boolean isLeaf() {
        return left == null;
    }

    @Override
    public String toString() {
        if (!isLeaf()) {
            return "(" + left + (isAnd ? " AND " : " OR ") + right + ")";
        }
        Object v = value;
        if (v instanceof Object[]) {
            v = java.util.Arrays.toString((Object[]) v);
        } else if (v instanceof int[]) {
            v = java.util.Arrays.toString((int[]) v);
        } else if (v instanceof long[]) {
            v = java.util.Arrays.toString((long[]) v);
        }
        return "(" + column + " <" + comparator + (caseSensitive ? "" : ",ci") + "> " + v + ")";
    }
}
