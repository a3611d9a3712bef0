// Stand-in for the host server's module (application) on/off state; each module's state is a system parameter in the host table SyMParameter.
package com.me.devicemanagement.framework.server.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * The state of module "X" ("DLP", "DC", "OSD", "MDM", "APPCTRL", ...) is the system parameter
 * "DMApplication.X" = "true"/"false". The host's derived application state is the list of enabled
 * modules, the system parameter "DMApplication.enabledModules" (comma separated, name order);
 * {@link #setDCModulesInExtn()} and {@link #resetApplicationState()} recompute it from the stored
 * module states.
 */
public class DMApplicationHandler {

    private static final Logger LOGGER = Logger.getLogger(DMApplicationHandler.class.getName());

    public static final String PARAM_PREFIX = "DMApplication.";
    public static final String ENABLED_MODULES_PARAM = PARAM_PREFIX + "enabledModules";

    private DMApplicationHandler() {
    }

    /** Stores the on/off state of the module. */
    public static void updateDMApplicationStatus(String moduleId, boolean enabled) throws SyMException {
        SyMUtil.updateSyMParameter(PARAM_PREFIX + moduleId, String.valueOf(enabled));
        LOGGER.log(Level.INFO, "application {0} {1}", new Object[]{moduleId, enabled ? "enabled" : "disabled"});
    }

    /** Recomputes the list of enabled modules from the stored module states. */
    public static void setDCModulesInExtn() throws SyMException {
        recomputeEnabledModules();
    }

    /** Drops the derived state and rebuilds it from the stored module states. */
    public static void resetApplicationState() throws SyMException {
        recomputeEnabledModules();
    }

    private static void recomputeEnabledModules() throws SyMException {
        List<String> enabled = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SyMParameter"));
            query.addSelectColumn(Column.getColumn("SyMParameter", "PARAM_NAME"));
            query.addSelectColumn(Column.getColumn("SyMParameter", "PARAM_VALUE"));
            query.setCriteria(new Criteria(Column.getColumn("SyMParameter", "PARAM_NAME"), PARAM_PREFIX + "*", QueryConstants.LIKE));
            query.addSortColumn(new SortColumn("SyMParameter", "PARAM_NAME", true));
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("SyMParameter");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                String name = (String) row.get("PARAM_NAME");
                if (!name.equals(ENABLED_MODULES_PARAM) && "true".equals(row.get("PARAM_VALUE"))) {
                    enabled.add(name.substring(PARAM_PREFIX.length()));
                }
            }
        } catch (Exception e) {
            throw new SyMException("cannot read the module states", e);
        }
        SyMUtil.updateSyMParameter(ENABLED_MODULES_PARAM, String.join(",", enabled));
        LOGGER.log(Level.INFO, "enabled modules: {0}", enabled);
    }
}
