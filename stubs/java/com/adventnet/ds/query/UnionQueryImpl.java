// Stand-in for the host server's union query; two select queries combined with UNION (or UNION ALL), used as a derived table.
package com.adventnet.ds.query;

public class UnionQueryImpl {
    final SelectQuery left;
    final SelectQuery right;
    final boolean retainDuplicates;

    public UnionQueryImpl(SelectQuery left, SelectQuery right, boolean retainDuplicates) {
        this.left = left;
        this.right = right;
        this.retainDuplicates = retainDuplicates;
    }

    @Override
    public String toString() {
        return left + (retainDuplicates ? " UNION ALL " : " UNION ") + right;
    }
}
