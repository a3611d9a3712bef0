/*
 * Handles what DLP licensing changes in the server. It grants or removes the three DLP roles for
 * admin accounts in AaaAuthorizedRole. It sets the state of schedulers listed in two properties
 * files under the server's conf folder. It copies the EndpointDLP agent status into a per-customer
 * parameter, and it writes agent tray and post-install settings for the current customer.
 * getDlpRoles supplies the role names that both role methods match on. Each public method catches
 * and logs its own failures instead of throwing, apart from non-SyMException errors raised in
 * postAgentSettings.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.manageengine.service.MEAgentHandler;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DlpLicenseUtill {

    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS = DlpParamUtil.class.getName();

    /**
     * Builds a new list on every call, so callers may change it freely; both role methods match
     * these three names against AaaRole.NAME.
     */
    public List<String> getDlpRoles() {
        List<String> DlpRoles = new ArrayList();
        DlpRoles.add("DLP_Write");
        DlpRoles.add("DLP_Read");
        DlpRoles.add("DLP_Admin");
        return DlpRoles;
    }

    /**
     * Grants every DLP role to every admin account, but only when the join finds no existing DLP
     * role mapping for any admin. A single existing pair suppresses all inserts, so a partial
     * mapping is left as it is. For example, two admins and three roles give six new
     * AaaAuthorizedRole rows.
     */
    public void mapDLPRolesToAdmin() {
        final String sourceMethod = "mapDLPRolesToAdmin";
        DataObject resultDO = null;
        try {
            List<Long> adminUserIds = DMUserHandler.getAdminRoleUserIds();
            List<String> DlpRoles = getDlpRoles();
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
            Join join = new Join("AaaRole", "AaaAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN);
            // The role-name IN filter and the admin-account IN filter together narrow the inner
            // join to DLP roles that admins already hold.
            Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), DlpRoles.toArray(), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), adminUserIds.toArray(), QueryConstants.IN));
            query.addJoin(join);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("AaaRole", "*"));
            DataObject aaaroleDO = SyMUtil.getPersistence().get(query);
            // Starts empty and gets rows only in the branch below, so the update further down runs
            // only when there is something to insert.
            resultDO = SyMUtil.getPersistence().constructDataObject();
            if (aaaroleDO.isEmpty()) {
                // Role IDs are looked up by name here because the join returned no rows to take
                // them from.
                List<Long> aaaRoleIDs = DMUserHandler.getRoleIdsFromRoleName(DlpRoles);
                for (Long adminID : adminUserIds) {
                    for (Long aaaRoleID : aaaRoleIDs) {
                        Row aaaauthorizedRow = new Row("AaaAuthorizedRole");
                        aaaauthorizedRow.set("ROLE_ID", aaaRoleID);
                        aaaauthorizedRow.set("ACCOUNT_ID", adminID);
                        resultDO.addRow(aaaauthorizedRow);
                    }
                }
            }
            if (!resultDO.isEmpty()) {
                SyMUtil.getPersistence().update(resultDO);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "{0} : {1} . Exception while mapping DLP roles to AAAAUTHORIZEDROLES", new Object[]{SOURCE_CLASS, sourceMethod});
        }
    }

    /**
     * Deletes every AaaAuthorizedRole row pointing at a DLP role, for any account and not only
     * admins. The delete is skipped when no DLP role ID resolves from the names.
     */
    public void removeDLPRolesFromAdmin() {
        final String sourceMethod = "removeDLPRolesFromAdmin";
        try {
            List<String> DlpRoles = getDlpRoles();
            List<Long> aaaRoleIDs = DMUserHandler.getRoleIdsFromRoleName(DlpRoles);
            if (!aaaRoleIDs.isEmpty()) {
                Criteria delCrit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), aaaRoleIDs.toArray(), QueryConstants.IN);
                DeleteQuery deleteQuery = new DeleteQueryImpl("AaaAuthorizedRole");
                deleteQuery.setCriteria(delCrit);
                SyMUtil.getPersistence().delete(deleteQuery);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "{0} : {1} . Exception while deleting DLP roles from AAAAUTHORIZEDROLES", new Object[]{SOURCE_CLASS, sourceMethod});
        }
    }

    /**
     * Applies dcStatus to two groups of schedulers read from conf under the server home. Keys of
     * dlp_Unused_Scheduletasks.properties are workflow names that changeSchedulerState expands
     * into their schedules, while keys of dlp_Unused_Schedules.properties are schedule names set
     * directly. Only keys are used and values are ignored. If the first file is missing, the
     * method returns before the second file is read.
     */
    public void changeSchedulerStatusForDLP(boolean dcStatus) {
        Properties tasksList = new Properties();
        try {
            String taskFilePath = new File(ApiFactoryProvider.getUtilAccessAPI().getServerHome()).getCanonicalPath();
            taskFilePath = taskFilePath + File.separator + "conf" + File.separator + "dlp_Unused_Scheduletasks.properties";
            File f = new File(taskFilePath);
            if (!f.exists()) {
                LOGGER.log(Level.INFO, "File does not exist at path : {0}\n SCHEDULER STATUS NOT CHANGED", taskFilePath);
                return;
            }
            tasksList.load(new FileInputStream(taskFilePath));
            for (final String key : tasksList.stringPropertyNames()) {
                changeSchedulerState(key, dcStatus);
            }

            taskFilePath = new File(ApiFactoryProvider.getUtilAccessAPI().getServerHome()).getCanonicalPath();
            taskFilePath = taskFilePath + File.separator + "conf" + File.separator + "dlp_Unused_Schedules.properties";
            f = new File(taskFilePath);
            if (!f.exists()) {
                LOGGER.log(Level.INFO, "File does not exist at path : {0}\n SCHEDULER STATUS NOT CHANGED", taskFilePath);
                return;
            }
            // Clearing drops the workflow keys from the first file so they are not passed to
            // setSchedulerState as schedule names in the loop below.
            tasksList.clear();
            tasksList.load(new FileInputStream(taskFilePath));
            for (final String key : tasksList.stringPropertyNames()) {
                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(dcStatus, key);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while changeSchedulerStatusForDLP method ", ex);
        }
    }

    /**
     * Looks up every schedule belonging to the workflow taskName and sets each one to dcStatus;
     * String.valueOf turns the untyped list entries into names.
     */
    private void changeSchedulerState(String taskName, boolean dcStatus) {
        Iterator list;
        List schedulerList = ApiFactoryProvider.getSchedulerAPI().getScheduleNamesForWorkflow(taskName);
        LOGGER.log(Level.SEVERE, "SuspendScheduler invoked.. taskName->{0}, scheduler list-{1} ", new Object[]{taskName, schedulerList});
        list = schedulerList.iterator();
        while (list.hasNext()) {
            String schedulerName = String.valueOf(list.next());
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(dcStatus, schedulerName);
        }
    }

    /**
     * Writes DLP_ADDON_ENABLED for each tenant in the EndpointDLP agent's TARGET array. The value
     * comes from the agent-level STATUS, so every tenant gets the same flag: STATUS 1 or 2 gives
     * "true", and any other value gives "false". Nothing is written when the agent or its TARGET
     * array is absent.
     */
    public void setDlpStatusInCustomerInfo() {

        try {

            JSONObject meAgent = MEAgentHandler.getInstance().getMeApplicationAgentByName("EndpointDLP");
            if (meAgent != null) {
                JSONArray targetArray = meAgent.optJSONArray("TARGET");

                if (targetArray != null) {
                    for (int t = 0; t < targetArray.length(); t++) {
                        JSONObject target = targetArray.getJSONObject(t);
                        Long customerId = (Long) target.get("TENANT_REF_ID");
                        Integer status = (Integer) meAgent.get("STATUS");
                        Boolean val = status.equals(1) || status == 2 ? Boolean.TRUE : Boolean.FALSE;
                        // Appending an empty string turns the Boolean into the text "true" or
                        // "false", which is what the parameter stores.
                        CustomerParamsHandler.getInstance().addOrUpdateParameter("DLP_ADDON_ENABLED", val + "", customerId);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.severe(" Exception while setting .");
        }
    }

    /**
     * Runs agentSettings before postAgentSettings. Mode "reset" turns the listed menus and scans
     * on; any other mode, null included, turns them off, since the comparison starts from the
     * literal.
     */
    public void modifyAgentSettings(String mode) {
        agentSettings(mode);
        postAgentSettings(mode);
    }

    /**
     * Sets the inventory and patch scans that run after agent install for the current customer,
     * then regenerates that customer's agent settings XML. Only SyMException is caught here, so
     * other exceptions reach the caller of modifyAgentSettings.
     */
    private void postAgentSettings(String mode) {
        try {
            String status = "reset".equals(mode) ? "true" : "false";
            Properties postInstallProps = new Properties();
            postInstallProps.setProperty("INVENTORY_SCAN", status);
            postInstallProps.setProperty("PATCH_SCAN", status);
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            postInstallProps.put("CUSTOMER_ID", customerId);
            AgentSettingsUtil.addOrUpdateAgentPostInstSettings(postInstallProps);
            SoMApiFactoryProvider.getDcMetaDataAPI().generateAgentSettingsXML(customerId);
        } catch (SyMException ex) {
            LOGGER.log(Level.INFO, "Exception while modifying the PostAgentSettings");
        }
    }

    /**
     * Tray icon, welcome message, balloon and config menu are always set to shown. Only the patch,
     * SDP, inventory, user logon, prohibited software and self-service menus follow mode.
     */
    private void agentSettings(String mode) {
        try {
            Properties agentProps = new Properties();
            agentProps.setProperty("SHOW_AGENT_TRAYICON", "true");
            agentProps.setProperty("SHOW_WELCOME_MESSAGE", "true");
            agentProps.setProperty("SHOW_BALLOON", "true");
            agentProps.setProperty("SHOW_CONFIG_MENU", "true");
            String status = "reset".equals(mode) ? "true" : "false";
            agentProps.setProperty("SHOW_PATCH_MENU", status);
            agentProps.setProperty("LAUNCH_SDP", status);
            agentProps.setProperty("SHOW_INV_MENU", status);
            agentProps.setProperty("SHOW_USER_LOGON_MENU", status);
            agentProps.setProperty("SHOW_PROHIBITED_SW_MENU", status);
            agentProps.setProperty("SHOW_SSP_MENU", status);
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            agentProps.put("CUSTOMER_ID", customerId);
            AgentSettingsUtil.addOrUpdateAgentSettings(agentProps);
        } catch (SyMException ex) {
            LOGGER.log(Level.INFO, "Exception while modifying the AgentSettings");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }
}
