// Stand-in for the host server's user and role lookups; real queries on the host tables AaaUser, AaaLogin, AaaAccount, AaaRole and AaaAuthorizedRole.
package com.me.devicemanagement.framework.server.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.smp.examplehost.HostDb;
import com.me.smp.examplehost.HostSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Users and roles as the host keeps them: a user (AaaUser) has a login (AaaLogin, with the login
 * name), the login has an account (AaaAccount), and the account holds roles (AaaAuthorizedRole ->
 * AaaRole). The current login is the one bound to the thread ({@code HostSession}).
 * <p>Conventions of this stand-in: an administrator is an account holding the role
 * {@value #ADMIN_ROLE} (the role the module itself treats as "admin"); a login's scope is 0 (all
 * computers) when it holds {@value #ALL_COMPUTERS_ROLE} and 1 (its custom groups only) otherwise;
 * "enterprise" roles are the roles whose name starts with {@value #ENTERPRISE_ROLE_PREFIX}.
 * <p>Glue: {@link #getDCUser(String)} (the example host's sign-in filter) and
 * {@link #getRoleNames(Long)}.
 */
public final class DMUserHandler {

    private static final Logger LOGGER = Logger.getLogger(DMUserHandler.class.getName());

    public static final String ADMIN_ROLE = "Common_Write";
    public static final String ALL_COMPUTERS_ROLE = "All_Managed_Computer";
    public static final String ENTERPRISE_ROLE_PREFIX = "Enterprise_";
    /** Login scope: every managed computer. */
    public static final long SCOPE_ALL = 0L;
    /** Login scope: the computers of the custom groups given to the login. */
    public static final long SCOPE_CUSTOM_GROUPS = 1L;

    private DMUserHandler() {
    }

    /** The login id bound to the current thread (the request's user, else the system user). */
    public static Long getLoginId() {
        return HostSession.loginId();
    }

    /** The login name of the user (AaaLogin.NAME), else AaaUser.FIRST_NAME; null for an unknown or null id. */
    public static String getUserNameFromUserID(Long userId) {
        if (userId == null) {
            return null;
        }
        try {
            DataObject logins = DataAccess.get("AaaLogin",
                    new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
            Row login = logins.getRow("AaaLogin");
            if (login != null && login.get("NAME") != null) {
                return (String) login.get("NAME");
            }
            DataObject users = DataAccess.get("AaaUser",
                    new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
            Row user = users.getRow("AaaUser");
            return user == null ? null : (String) user.get("FIRST_NAME");
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Cannot read the name of user " + userId, e);
            return null;
        }
    }

    /** The user id of the login name (AaaLogin.NAME, exact match); null when there is no such login. */
    public static Long getUserID(String loginName) {
        Row login = loginByName(loginName);
        return login == null ? null : (Long) login.get("USER_ID");
    }

    /** True when the login's account holds the role. */
    public static boolean isUserInRole(Long loginId, String roleName) {
        if (loginId == null || roleName == null) {
            return false;
        }
        try {
            return getRoleNames(loginId).contains(roleName);
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Cannot read the roles of login " + loginId, e);
            return false;
        }
    }

    /**
     * The scope of the login: {@link #SCOPE_ALL} when it holds {@value #ALL_COMPUTERS_ROLE},
     * else {@link #SCOPE_CUSTOM_GROUPS}. Throws when there is no such login.
     */
    public static Long getLoginScope(Long loginId) throws DataAccessException {
        if (loginId == null) {
            throw new DataAccessException("No login id given");
        }
        DataObject logins = DataAccess.get("AaaLogin",
                new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
        if (logins.getRow("AaaLogin") == null) {
            throw new DataAccessException("No login with id " + loginId);
        }
        return getRoleNames(loginId).contains(ALL_COMPUTERS_ROLE) ? SCOPE_ALL : SCOPE_CUSTOM_GROUPS;
    }

    /** Account ids (AaaAccount.ACCOUNT_ID) of the administrators: the accounts holding {@value #ADMIN_ROLE}. */
    public static List<Long> getAdminRoleUserIds() {
        List<Long> accountIds = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
            query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"));
            query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), ADMIN_ROLE, QueryConstants.EQUAL));
            DataObject dataObject = HostDb.getPersistence().get(query);
            Iterator rows = dataObject.getRows("AaaAuthorizedRole");
            while (rows.hasNext()) {
                Long accountId = (Long) ((Row) rows.next()).get("ACCOUNT_ID");
                if (accountId != null && !accountIds.contains(accountId)) {
                    accountIds.add(accountId);
                }
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Cannot read the administrator accounts", e);
        }
        return accountIds;
    }

    /** Role ids (AaaRole.ROLE_ID) of the roles with these names; names without a role are skipped. */
    public static List<Long> getRoleIdsFromRoleName(List<String> roleNames) {
        List<Long> roleIds = new ArrayList<>();
        if (roleNames == null || roleNames.isEmpty()) {
            return roleIds;
        }
        try {
            DataObject roles = DataAccess.get("AaaRole",
                    new Criteria(Column.getColumn("AaaRole", "NAME"), roleNames.toArray(), QueryConstants.IN));
            Iterator rows = roles.getRows("AaaRole");
            while (rows.hasNext()) {
                roleIds.add((Long) ((Row) rows.next()).get("ROLE_ID"));
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Cannot read the role ids of " + roleNames, e);
        }
        return roleIds;
    }

    /**
     * Removes the enterprise roles (names starting with {@value #ENTERPRISE_ROLE_PREFIX}) from every
     * existing account; the roles themselves stay.
     */
    public static void deleteEnterpriseRoleForExistingUsers() {
        try {
            DataObject roles = DataAccess.get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"),
                    ENTERPRISE_ROLE_PREFIX + "*", QueryConstants.LIKE));
            List<Long> roleIds = new ArrayList<>();
            Iterator rows = roles.getRows("AaaRole");
            while (rows.hasNext()) {
                roleIds.add((Long) ((Row) rows.next()).get("ROLE_ID"));
            }
            if (roleIds.isEmpty()) {
                LOGGER.log(Level.INFO, "No enterprise roles to remove from existing users");
                return;
            }
            DeleteQuery delete = new DeleteQueryImpl("AaaAuthorizedRole");
            delete.setCriteria(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), roleIds.toArray(), QueryConstants.IN));
            int removed = HostDb.getPersistence().delete(delete);
            LOGGER.log(Level.INFO, "Removed {0} enterprise role mappings from existing users", removed);
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Cannot remove the enterprise roles of existing users", e);
        }
    }

    /** Glue: the names of the roles the login's account holds (empty for an unknown login). */
    public static Set<String> getRoleNames(Long loginId) throws DataAccessException {
        Set<String> names = new LinkedHashSet<>();
        if (loginId == null) {
            return names;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccount"));
        query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
        query.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
        query.setCriteria(new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
        DataObject dataObject = HostDb.getPersistence().get(query);
        Iterator rows = dataObject.getRows("AaaRole");
        while (rows.hasNext()) {
            names.add((String) ((Row) rows.next()).get("NAME"));
        }
        return names;
    }

    /**
     * Glue for the example host's sign-in filter: the user with this login name (exact match), with
     * the roles of its account; null when there is no such login.
     */
    public static DCUser getDCUser(String loginName) {
        Row login = loginByName(loginName);
        if (login == null) {
            return null;
        }
        Long loginId = (Long) login.get("LOGIN_ID");
        try {
            return new DCUser((Long) login.get("USER_ID"), loginId, (String) login.get("NAME"), getRoleNames(loginId));
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Cannot read the roles of login " + loginName, e);
            return null;
        }
    }

    private static Row loginByName(String loginName) {
        if (loginName == null) {
            return null;
        }
        try {
            DataObject logins = DataAccess.get("AaaLogin",
                    new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL));
            return logins.getRow("AaaLogin");
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Cannot read the login " + loginName, e);
            return null;
        }
    }
}
