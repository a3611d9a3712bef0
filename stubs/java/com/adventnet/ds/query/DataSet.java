// Stand-in for the host server's query result cursor; reads an H2 result set with values typed as the callers cast them.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class DataSet implements AutoCloseable {
    private final Statement statement;
    private final ResultSet resultSet;
    private final List<QuerySql.Out> outs;
    private boolean closed;

    DataSet(Statement statement, ResultSet resultSet, List<QuerySql.Out> outs) {
        this.statement = statement;
        this.resultSet = resultSet;
        this.outs = outs;
    }

    public boolean next() throws SQLException {
        return !closed && resultSet.next();
    }

    /** 1-based position in the select list. */
    public Object getValue(int index) throws SQLException {
        return QuerySql.read(resultSet, index, outs.get(index - 1));
    }

    /** By column alias, or column name when no alias is set; case-insensitive, first match. */
    public Object getValue(String label) throws SQLException {
        int i = QuerySql.indexOf(outs, label);
        if (i < 0) {
            throw new SQLException("No column " + label + " in the result");
        }
        return getValue(i + 1);
    }

    @Override
    public void close() throws SQLException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            resultSet.close();
        } catch (SQLException ignored) {
            // the connection may already be closed
        }
        try {
            statement.close();
        } catch (SQLException ignored) {
            // the connection may already be closed
        }
    }
}
