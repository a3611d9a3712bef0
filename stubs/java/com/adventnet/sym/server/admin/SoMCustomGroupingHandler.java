// Stand-in for the host server's SoM custom-group helpers; finds the customer's built-in "all managed computers" group in the host tables.
package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The "all managed computers" group of a customer is its custom group of category
 * {@value #ALL_MANAGED_CATEGORY} (a host-created group, offered by the module only to users with the
 * All_Managed_Computer role) with the requested GROUP_TYPE (1 = computers). Such groups are not seeded; the example
 * host or a test creates one (com.me.dc.customgroup.core.SoMCustomGroupCoreUtil#addCustomGroup).
 */
public class SoMCustomGroupingHandler {

    /** GROUP_CATEGORY of the host's "all managed computers" groups. */
    public static final int ALL_MANAGED_CATEGORY = 10;

    private static final Logger LOGGER = Logger.getLogger(SoMCustomGroupingHandler.class.getName());

    /** Resource id of the customer's "all managed computers" group of the type (lowest id if several), or null. */
    public static Long getAllManagedGroupResourceId(Long customerId, int groupType) {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("CustomGroup"));
            sq.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            sq.setCriteria(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), ALL_MANAGED_CATEGORY, 0)
                    .and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), groupType, 0))
                    .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0)));
            sq.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
            sq.addSortColumn(new SortColumn("CustomGroup", "RESOURCE_ID", true));
            Row row = SyMUtil.getPersistence().get(sq).getFirstRow("CustomGroup");
            return row == null ? null : (Long) row.get("RESOURCE_ID");
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Cannot find the all-managed group of customer " + customerId, e);
            return null;
        }
    }
}
