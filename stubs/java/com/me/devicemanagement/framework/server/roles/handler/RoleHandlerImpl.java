// Stand-in for the host server's user-module role handler; grants the administrators the product module's roles in the host's AaaAuthorizedRole table.
package com.me.devicemanagement.framework.server.roles.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.smp.examplehost.HostDb;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Recomputes the module roles of users after the product's modules changed (the licence hooks
 * call it when the server becomes the DLP product). Here the product module is DLP, whose roles
 * are the AaaRole rows named {@value #MODULE_ROLE_PREFIX}*: every administrator account
 * ({@code DMUserHandler.getAdminRoleUserIds()}) is given each of them it lacks. Nothing is
 * removed, so running it again changes nothing.
 */
public final class RoleHandlerImpl {

    private static final Logger LOGGER = Logger.getLogger(RoleHandlerImpl.class.getName());
    private static final RoleHandlerImpl INSTANCE = new RoleHandlerImpl();

    public static final String MODULE_ROLE_PREFIX = "DLP_";

    private RoleHandlerImpl() {
    }

    public static RoleHandlerImpl getInstance() {
        return INSTANCE;
    }

    public void handleUserModuleRoles() {
        try {
            List<Long> adminAccounts = DMUserHandler.getAdminRoleUserIds();
            DataObject roles = DataAccess.get("AaaRole",
                    new Criteria(Column.getColumn("AaaRole", "NAME"), MODULE_ROLE_PREFIX + "*", QueryConstants.LIKE));
            List<Long> moduleRoleIds = new ArrayList<>();
            Iterator roleRows = roles.getRows("AaaRole");
            while (roleRows.hasNext()) {
                moduleRoleIds.add((Long) ((Row) roleRows.next()).get("ROLE_ID"));
            }
            if (adminAccounts.isEmpty() || moduleRoleIds.isEmpty()) {
                LOGGER.log(Level.INFO, "User module roles: {0} administrator accounts, {1} module roles; nothing to grant",
                        new Object[]{adminAccounts.size(), moduleRoleIds.size()});
                return;
            }
            DataObject held = DataAccess.get("AaaAuthorizedRole",
                    new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), adminAccounts.toArray(), QueryConstants.IN));
            Set<String> existing = new HashSet<>();
            Iterator heldRows = held.getRows("AaaAuthorizedRole");
            while (heldRows.hasNext()) {
                Row row = (Row) heldRows.next();
                existing.add(row.get("ACCOUNT_ID") + ":" + row.get("ROLE_ID"));
            }
            DataObject toAdd = new WritableDataObject();
            int added = 0;
            for (Long account : adminAccounts) {
                for (Long role : moduleRoleIds) {
                    if (existing.add(account + ":" + role)) {
                        Row row = new Row("AaaAuthorizedRole");
                        row.set("ACCOUNT_ID", account);
                        row.set("ROLE_ID", role);
                        toAdd.addRow(row);
                        added++;
                    }
                }
            }
            if (added > 0) {
                HostDb.getPersistence().add(toAdd);
            }
            LOGGER.log(Level.INFO, "User module roles: granted {0} role mappings to administrators", added);
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Cannot recompute the user module roles", e);
        }
    }
}
