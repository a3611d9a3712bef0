// Stand-in for the host server's derived table; a SelectQuery or union used as a table under an alias in the generated SQL.
package com.adventnet.ds.query;

public class DerivedTable extends Table {
    final Object query; // SelectQuery or UnionQueryImpl

    public DerivedTable(String alias, SelectQuery query) {
        super(alias);
        this.query = query;
    }

    public DerivedTable(String alias, UnionQueryImpl query) {
        super(alias);
        this.query = query;
    }

    @Override
    public String toString() {
        return "(" + query + ") " + name;
    }
}
