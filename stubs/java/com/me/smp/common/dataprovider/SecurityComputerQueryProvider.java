// Stand-in for the host server's security-managed computer scoping; joins a query to the computers the security modules manage (host tables SecurityManagedResource and Computer) on the given OS platforms.
package com.me.smp.common.dataprovider;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A security-managed computer is a resource listed in SecurityManagedResource that has a Computer
 * row; with platforms given, its Computer.OS_PLATFORM must be one of them. The restriction is an
 * INNER JOIN from the query's resource table (the first found of the tables RBCAQueryProvider
 * scopes computers by) to a derived table of those computers, so a later setCriteria on the query
 * keeps it. A query without a resource table is returned unchanged (logged as a warning).
 */
public final class SecurityComputerQueryProvider {

    private static final Logger LOGGER = Logger.getLogger(SecurityComputerQueryProvider.class.getName());
    private static final String SCOPE_TABLE = "SecurityManagedComputers";

    private SecurityComputerQueryProvider() {
    }

    public static SelectQuery getSecurityManagedComputerQuery(SelectQuery query, Integer[] platforms) {
        if (query == null) {
            return null;
        }
        String table = RBCAQueryProvider.firstTable(query, RBCAQueryProvider.RESOURCE_TABLES);
        if (table == null) {
            LOGGER.log(Level.WARNING, "Security computer scoping skipped: no resource table in the query {0}", query);
            return query;
        }
        if (RBCAQueryProvider.contains(query, SCOPE_TABLE)) {
            return query;
        }
        SelectQuery managed = new SelectQueryImpl(Table.getTable("SecurityManagedResource"));
        Criteria computerJoin = new Criteria(Column.getColumn("SecurityManagedResource", "RESOURCE_ID"),
                Column.getColumn("Computer", "RESOURCE_ID"), QueryConstants.EQUAL);
        if (platforms != null) {
            computerJoin = computerJoin.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platforms, QueryConstants.IN));
        }
        managed.addJoin(new Join("SecurityManagedResource", "Computer", computerJoin, Join.INNER_JOIN));
        managed.addSelectColumn(Column.getColumn("SecurityManagedResource", "RESOURCE_ID", "RESOURCE_ID"));
        managed.setDistinct(true);
        query.addJoin(new Join(Table.getTable(table), new DerivedTable(SCOPE_TABLE, managed),
                new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        return query;
    }
}
