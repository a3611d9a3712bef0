// Stand-in for the host server's detached query result; runs the query on H2 at once and keeps all rows in memory (typed like DataSet).
package com.adventnet.ds.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DMDataSetWrapper {
    private final List<QuerySql.Out> outs;
    private final List<Object[]> rows;
    private int position = -1;

    DMDataSetWrapper(List<QuerySql.Out> outs, List<Object[]> rows) {
        this.outs = outs;
        this.rows = rows;
    }

    public static DMDataSetWrapper executeQuery(SelectQuery query) throws QueryConstructionException, SQLException {
        List<QuerySql.Out> outs = new ArrayList<>();
        List<Object[]> rows = QuerySql.fetchAll(query, outs);
        return new DMDataSetWrapper(outs, rows);
    }

    public boolean next() {
        if (position + 1 < rows.size()) {
            position++;
            return true;
        }
        position = rows.size();
        return false;
    }

    public Object getValue(int index) {
        return rows.get(position)[index - 1];
    }

    public Object getValue(String label) {
        int i = QuerySql.indexOf(outs, label);
        return i < 0 ? null : rows.get(position)[i];
    }
}
