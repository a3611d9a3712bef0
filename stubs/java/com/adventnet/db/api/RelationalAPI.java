// Stand-in for the host server's relational API; hands out H2 connections and runs select queries as cursors (DataSet).
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.QuerySql;
import com.adventnet.ds.query.SelectQuery;
import com.me.smp.examplehost.HostDb;
import java.sql.Connection;
import java.sql.SQLException;

public final class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private RelationalAPI() {
    }

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /** A connection the caller closes (inside a transaction: the transaction's connection, whose close does nothing). */
    public Connection getConnection() throws SQLException {
        return HostDb.getConnection();
    }

    public DataSet executeQuery(SelectQuery query, Connection connection) throws QueryConstructionException, SQLException {
        return QuerySql.execute(query, connection);
    }
}
