// Stand-in for the host server's subquery column; used as a Criteria value it renders as "col IN (SELECT ..)".
package com.adventnet.ds.query;

public class DerivedColumn extends Column {
    final SelectQuery subQuery;

    public DerivedColumn(String alias, SelectQuery subQuery) {
        super(null, alias, alias);
        this.subQuery = subQuery;
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return "(" + subQuery + ")";
    }
}
