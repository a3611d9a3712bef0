// Stand-in for the host server's GROUP BY clause; keeps a snapshot of the grouping columns.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause {
    final List<Column> columns;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public GroupByClause(List columns) {
        this.columns = new ArrayList<Column>(columns);
    }

    @Override
    public String toString() {
        return "GROUP BY " + columns;
    }
}
