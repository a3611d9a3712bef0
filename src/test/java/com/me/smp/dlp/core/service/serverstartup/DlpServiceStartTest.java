/*
 * Drives the module's start phases (synchronousCreate, synchronousStart, asynchronousStart)
 * against a reset server home and database, then reads back what they left behind. The checks
 * cover customer parameters for customer 1, rows in the DLPPARAMS table, the "DLPDailyTask"
 * scheduler entry and JSON files under the client data directory. globalSettings and storedParam
 * are the read-back helpers, and setManagedComputers rebuilds the ManagedComputer table the addon
 * check counts. Each test resets state first, and two tests call synchronousCreate before
 * synchronousStart.
 */
package com.me.smp.dlp.core.service.serverstartup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.me.dc.customgroup.core.SoMCustomGroupCoreUtil;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.constants.AuditSettingConstants;
import com.me.smp.dlp.api.v1.service.DlpAddonService;
import com.me.smp.dlp.core.filehandling.DLPMetaDataUtil;
import com.me.smp.dlp.core.integration.HookFixtures;
import com.me.smp.dlp.core.util.DlpParamUtil;
import com.me.smp.examplehost.ExampleHost;
import com.me.smp.examplehost.HostTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The module's start (DlpService) as the host runs it; each test on a fresh database and server home. */
public class DlpServiceStartTest {

    /**
     * One shared handler; every lookup in these tests passes customer id 1L.
     */
    private static final CustomerParamsHandler PARAMS = CustomerParamsHandler.getInstance();

    private static Path globalSettings() {
        // Built under customer 1's client data directory; the tests check whether this file exists
        // and what it contains, never anything else in the folder.
        return Paths.get(DCMetaDataUtil.getInstance().getClientDataDir(1L), "dlp-resources", "dlp-globalsettings", "dlp-globalsetting.json");
    }

    private static List<String> storedParam(String name) throws Exception {
        // Returns every stored PARAM_VALUE for the name, so an empty list means the start code
        // deleted the row, which is how one-time trigger flags show they were consumed.
        return HostTestSupport.rows("SELECT `PARAM_VALUE` FROM `DLPPARAMS` WHERE `PARAM_NAME` = ?", name);
    }

    @Test
    public void startSeedsSettingsAndCreatesTheDailySchedule() throws Exception {
        HostTestSupport.freshHome();
        // Set before start so the later assertion shows start keeps an existing value, while the
        // two unset flags are seeded to "0".
        PARAMS.addOrUpdateParameter("_dlp_delayInterval", "500", 1L);

        DlpService service = new DlpService();
        // Create must run before start here; it is given a null argument.
        service.synchronousCreate(null);
        service.synchronousStart();

        assertEquals("0", PARAMS.getParameterValue("_dlp_installBrowserExt", 1L));
        assertEquals("0", PARAMS.getParameterValue("_dlp_emailAuditConsent", 1L));
        assertEquals("500", PARAMS.getParameterValue("_dlp_delayInterval", 1L));

        HashMap<String, Object> archive = DLPApiFactoryProvider.getDLPMetaDataApi().getArchiveSettings(1L, AuditSettingConstants.DLP_EVENT_DATA_ARCHIVE_MODULE_ID);
        assertEquals(Boolean.FALSE, archive.get("isEnabled"));
        assertEquals(AuditSettingConstants.DEFAULT_FILE_DAYS_TO_RETAIN, archive.get("daysToRetain"));

        // Neither applicable nor enabled: the daily task exists but does not run, and no settings JSON is written.
        assertFalse(CustomerInfoUtil.isDLPAddonEnabled());
        assertTrue(ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("DLPDailyTask"));
        assertEquals(Boolean.FALSE, ApiFactoryProvider.getSchedulerAPI().isSchedulerEnabled("DLPDailyTask"));
        assertFalse(Files.exists(globalSettings()));
    }

    private static void setManagedComputers(int managed, int notManaged) throws Exception {
        // Clears the whole table first so a second call replaces the first call's rows instead of
        // adding to them; without it the second scenario would hold 251 + 251 rows.
        DataAccess.delete("ManagedComputer", (Criteria) null);
        DataObject computers = SyMUtil.getPersistence().constructDataObject();
        for (int i = 0; i < managed + notManaged; i++) {
            Row computer = new Row("ManagedComputer");
            // Consecutive ids from 5000, unique because the table was just emptied.
            computer.set("RESOURCE_ID", 5000L + i);
            // The first `managed` rows get 61 and the rest 62; for (250, 1) ids 5000–5249 get 61
            // and id 5250 gets 62.
            computer.set("MANAGED_STATUS", i < managed ? 61 : 62);
            computers.addRow(computer);
        }
        SyMUtil.getPersistence().add(computers);
    }

    /** DlpServiceHandler.enableDLPAddon: licence "R", no server count, so the managed computers decide. */
    @Test
    public void enableAddonParameterEnablesTheAddonOnlyUpTo250ManagedComputers() throws Exception {
        HostTestSupport.freshHome();
        setManagedComputers(251, 0);
        // The flag is written before each start, and both runs remove it whether or not the addon
        // ends up enabled.
        DlpParamUtil.updateDlpParameter("enabledlpaddon", "1");
        new DlpService().synchronousStart();
        assertFalse(CustomerInfoUtil.isDLPAddonEnabled());
        assertNull(SecurityAddonHandlerUtil.getAddOnStatus("EndpointDLP"));
        assertEquals(List.of(), storedParam("enabledlpaddon"));

        // 250 rows with status 61 plus one with 62 enable the addon where 251 with 61 did not, so
        // the status-62 row is not counted toward the limit.
        setManagedComputers(250, 1);
        DlpParamUtil.updateDlpParameter("enabledlpaddon", "1");
        new DlpService().synchronousStart();
        assertTrue(CustomerInfoUtil.isDLPAddonEnabled());
        assertEquals(Integer.valueOf(1), SecurityAddonHandlerUtil.getAddOnStatus("EndpointDLP"));
        assertEquals("true", PARAMS.getParameterValue("DLP_ADDON_ENABLED", 1L));
        assertEquals(Boolean.TRUE, ApiFactoryProvider.getSchedulerAPI().isSchedulerEnabled("DLPDailyTask"));
        assertEquals(List.of(), storedParam("enabledlpaddon"));
    }

    @Test
    public void asyncStartRegeneratesPolicyJsonOnlyWhileTheAddonIsEnabledAndWritesGlobalSettings() throws Exception {
        HostTestSupport.freshHome();
        DlpService service = new DlpService();
        service.synchronousCreate(null);
        service.synchronousStart();
        // Written after the synchronous phase so that only asynchronousStart decides whether the
        // flag survives.
        DlpParamUtil.updateDlpParameter("regnrtDLPPolicyJson", "true");
        assertFalse(Files.exists(globalSettings()));

        // With no delay parameter preset, this first run writes the global settings with
        // delayInterval 250 and five justification entries, and leaves the flag in place because
        // the addon is still disabled.
        service.asynchronousStart();
        assertEquals(List.of("true"), storedParam("regnrtDLPPolicyJson"));
        JSONObject global = new JSONObject(new String(Files.readAllBytes(globalSettings()), "UTF-8"));
        assertEquals(250L, global.getLong("delayInterval"));
        assertEquals(5, global.getJSONArray("justificationInfo").length());

        // Once the addon is enabled, the next asynchronous start consumes the regeneration flag.
        new DlpAddonService().enableAddon("EndpointDLP", 1);
        service.asynchronousStart();
        assertEquals(List.of(), storedParam("regnrtDLPPolicyJson"));
    }

    /** With boundary and full policy regeneration both pending, the boundary step leaves the full one to run. */
    @Test
    public void boundaryRegenerationLeavesAPendingFullPolicyRegenerationToRun() throws Exception {
        ExampleHost host = HostTestSupport.startHost();
        try {
            Long pc = SoMCoreUtil.getInstance().addComputer("PC-1", "CORP", 1L, 1, true);
            Long cg = SoMCustomGroupCoreUtil.addCustomGroup("Finance", 1, 1, 1L, 2L, List.of(pc));
            long policy = HookFixtures.policy(host, cg, HookFixtures.dataGroup(host, "PII"));
            Path policyJson = Paths.get(new DLPMetaDataUtil().getJsonPathForDlpPolicy(1L, policy));
            // Deleting the generated policy file makes its reappearance after start the proof that
            // regeneration ran.
            Files.delete(policyJson);
            new DlpAddonService().enableAddon("EndpointDLP", 1);
            DlpParamUtil.updateDlpParameter("regnrtBoundaryJson", "1");
            DlpParamUtil.updateDlpParameter("regnrtDLPPolicyJson", "true");

            // Both flags are pending, so after this run the file must be back and both flag rows
            // must be gone.
            new DlpService().asynchronousStart();
            assertTrue(Files.exists(policyJson));
            assertEquals(List.of(), storedParam("regnrtBoundaryJson"));
            assertEquals(List.of(), storedParam("regnrtDLPPolicyJson"));
        } finally {
            // Stopped in finally so an assertion failure does not leave the host running.
            host.stop();
        }
    }
}
