// Stand-in for the host server's role-based (RBCA) query scoping; joins a query to the computers or custom groups the login may reach, read from the host's custom-group and role tables.
package com.me.smp.common.dataprovider;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scope of a login, kept simple: a login holding the role All_Managed_Computer reaches every
 * custom group and every computer; any other login reaches the custom groups its user created
 * (CustomGroupExtn.CREATED_BY = the login's AaaLogin.USER_ID) and the computers that are members
 * of those groups (CustomGroupMemberRel).
 * <p>The scope is added as an INNER JOIN to a derived table of the reachable ids, never as WHERE
 * criteria, because callers often call setCriteria after scoping and that would drop it. The
 * query passed in is changed and returned; all-scope logins get it back unchanged.
 * <ul>
 * <li>Computer scoping joins the first of these tables found in the query, on RESOURCE_ID:
 * {@value #RESOURCE_TABLES_TEXT}.</li>
 * <li>Custom-group scoping joins CustomGroup.RESOURCE_ID, FilterToCustomGroupRel.GROUP_RESOURCE_ID,
 * CustomGroupMemberRel.GROUP_RESOURCE_ID, CustomGroupExtn.RESOURCE_ID or Resource.RESOURCE_ID
 * (the group's own Resource row), the first found in that order.</li>
 * </ul>
 * A query with none of them is returned unchanged (logged as a warning).
 */
public final class RBCAQueryProvider {

    private static final Logger LOGGER = Logger.getLogger(RBCAQueryProvider.class.getName());

    static final String ALL_COMPUTERS_ROLE = "All_Managed_Computer";
    private static final String RESOURCE_TABLES_TEXT = "Resource, ManagedComputer, Computer, SecurityManagedResource, "
            + "ResourcePolicy, ResFileAudit, EmailDLP, DataCategoryReport, DLPEventMetrackData, AgentContact, ResourceMACIP";
    static final List<String> RESOURCE_TABLES = Arrays.asList(RESOURCE_TABLES_TEXT.split(", "));
    private static final String[][] GROUP_COLUMNS = {
        {"CustomGroup", "RESOURCE_ID"},
        {"FilterToCustomGroupRel", "GROUP_RESOURCE_ID"},
        {"CustomGroupMemberRel", "GROUP_RESOURCE_ID"},
        {"CustomGroupExtn", "RESOURCE_ID"},
        {"Resource", "RESOURCE_ID"},
    };
    private static final String COMPUTER_SCOPE_TABLE = "RBCAComputerScope";
    private static final String GROUP_SCOPE_TABLE = "RBCAGroupScope";

    private RBCAQueryProvider() {
    }

    /** Limits the query's computers (resources) to those the login reaches. */
    public static SelectQuery getRBCAQueryUsingCG(SelectQuery query, Long loginId) {
        if (query == null || hasAllScope(loginId)) {
            return query;
        }
        String table = firstTable(query, RESOURCE_TABLES);
        if (table == null) {
            LOGGER.log(Level.WARNING, "RBCA scoping skipped: no resource table in the query {0}", query);
            return query;
        }
        if (contains(query, COMPUTER_SCOPE_TABLE)) {
            return query;
        }
        SelectQuery reachable = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
        reachable.addJoin(new Join("CustomGroupMemberRel", "CustomGroupExtn",
                new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        reachable.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID", "RESOURCE_ID"));
        reachable.setCriteria(new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), userIdOfLogin(loginId), QueryConstants.EQUAL));
        reachable.setDistinct(true);
        query.addJoin(new Join(Table.getTable(table), new DerivedTable(COMPUTER_SCOPE_TABLE, reachable),
                new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        return query;
    }

    /** Limits the query's custom groups to those the login reaches. */
    public static SelectQuery getRBCGQueryUsingCG(SelectQuery query, Long loginId) {
        return getRBCGQueryUsingCG(query, loginId, false);
    }

    /**
     * Limits the query's custom groups to those the login reaches. Groups that technicians share
     * are reachable for all-scope logins anyway in this scope model, so
     * {@code includeTechCgShare} changes nothing here.
     */
    public static SelectQuery getRBCGQueryUsingCG(SelectQuery query, Long loginId, boolean includeTechCgShare) {
        if (query == null || hasAllScope(loginId)) {
            return query;
        }
        String[] groupColumn = null;
        for (String[] candidate : GROUP_COLUMNS) {
            if (contains(query, candidate[0])) {
                groupColumn = candidate;
                break;
            }
        }
        if (groupColumn == null) {
            LOGGER.log(Level.WARNING, "Custom-group scoping skipped: no custom-group table in the query {0}", query);
            return query;
        }
        if (contains(query, GROUP_SCOPE_TABLE)) {
            return query;
        }
        SelectQuery reachable = new SelectQueryImpl(Table.getTable("CustomGroupExtn"));
        reachable.addSelectColumn(Column.getColumn("CustomGroupExtn", "RESOURCE_ID", "GROUP_ID"));
        reachable.setCriteria(new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), userIdOfLogin(loginId), QueryConstants.EQUAL));
        query.addJoin(new Join(Table.getTable(groupColumn[0]), new DerivedTable(GROUP_SCOPE_TABLE, reachable),
                new String[]{groupColumn[1]}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
        return query;
    }

    /** True when the login holds All_Managed_Computer. */
    static boolean hasAllScope(Long loginId) {
        return loginId != null && DMUserHandler.isUserInRole(loginId, ALL_COMPUTERS_ROLE);
    }

    /** AaaLogin.USER_ID of the login; -1 (nobody) for an unknown or null login. */
    static Long userIdOfLogin(Long loginId) {
        if (loginId == null) {
            return -1L;
        }
        try {
            Row login = DataAccess.get("AaaLogin",
                    new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL)).getRow("AaaLogin");
            if (login != null && login.get("USER_ID") != null) {
                return (Long) login.get("USER_ID");
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read login " + loginId, e);
        }
        return -1L;
    }

    /** The first of the names that is a table of the query (base table or joined). */
    static String firstTable(SelectQuery query, List<String> names) {
        for (String name : names) {
            if (contains(query, name)) {
                return name;
            }
        }
        return null;
    }

    static boolean contains(SelectQuery query, String tableName) {
        for (Table table : query.getTableList()) {
            if (table != null && tableName.equals(table.getTableAlias())) {
                return true;
            }
        }
        return false;
    }
}
