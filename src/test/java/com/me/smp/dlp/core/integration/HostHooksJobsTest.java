/*
 * Checks the hooks the host framework and licence service call into DLP: add-on status changes,
 * computer additions under a free licence, trashing one customer's policies, licence start-up,
 * migrate and reset, and the scheduler and role utilities of DlpLicenseUtill. Results are read
 * back through customer parameters, agent settings, scheduler state, meta-data files and database
 * rows. start builds two computers, each in its own custom group (Finance, Sales), one data group
 * with a policy for each group, then waits for the scheduler and the queue to go idle. restore
 * runs after every test and puts the add-on flag and licence type back, so those two switches do
 * not carry into the next test.
 */
package com.me.smp.dlp.core.integration;

import static com.me.smp.dlp.core.integration.HookFixtures.customerParam;
import static com.me.smp.dlp.core.integration.HookFixtures.sym;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.me.dc.customgroup.core.SoMCustomGroupCoreUtil;
import com.me.dc.server.addons.utils.AddOnsCacheUtil;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.dc.server.factory.smp.SMPAPIFactoryProvider;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.smp.dlp.core.util.DlpLicenseUtill;
import com.me.smp.examplehost.ExampleHost;
import com.me.smp.examplehost.HostDb;
import com.me.smp.examplehost.HostTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The host's add-on framework calling DlpAddonHandler (with its free-licence branch), the licence
 * service calling DLPLicenseHandler, and DlpLicenseUtill's scheduler switches and role mapping.
 */
public class HostHooksJobsTest {

    /**
     * Add-on name passed to the framework and used as its cache and flag key.
     */
    private static final String ADDON = "EndpointDLP";
    /**
     * Scheduler name checked for being switched on and off with the add-on and the licence
     * utility.
     */
    private static final String TASK = "DLPDailyTask";
    private static final String CRS = "DataClassificationRepoCRSSyncScheduler";
    private static ExampleHost host;
    /**
     * Custom groups built in start, each with one computer and a DLP policy; other tests compare
     * their collections.
     */
    private static Long finance;
    private static Long sales;

    @BeforeClass
    public static void start() throws Exception {
        host = HostTestSupport.startHost();
        Long pc1 = SoMCoreUtil.getInstance().addComputer("PC-1", "CORP", 1L, 1, true);
        Long pc2 = SoMCoreUtil.getInstance().addComputer("PC-2", "CORP", 1L, 1, true);
        finance = SoMCustomGroupCoreUtil.addCustomGroup("Finance", 1, 1, 1L, 2L, List.of(pc1));
        sales = SoMCustomGroupCoreUtil.addCustomGroup("Sales", 1, 1, 1L, 2L, List.of(pc2));
        long dataGroup = HookFixtures.dataGroup(host, "PII");
        HookFixtures.policy(host, finance, dataGroup);
        HookFixtures.policy(host, sales, dataGroup);
        // Both waits let start's policy work settle before any test reads collections or files;
        // their return values are not checked.
        ApiFactoryProvider.getSchedulerAPI().awaitAsyncIdle(10000);
        DCQueueHandler.awaitIdle(10000);
    }

    @After
    public void restore() {
        // Undoes what the add-on and licence tests switch, whatever order JUnit runs them in.
        SecurityAddOnFlags.getInstance().setAddonApplicable(ADDON, false);
        LicenseProvider.getInstance().setLicenseType("R");
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    /** Enable (1), enable for specific resources (2) and disable (0) through the add-on framework. */
    @Test
    public void addonStatusChangeRunsTheHandler() throws Exception {
        Path settings = webapp().resolve("client-data/1/dlp-resources");
        // Both settings files are removed first, so finding them again proves that enabling wrote
        // them.
        for (Path p : files(settings, "dlp-globalsetting.json", "dlp-consentsetting.json")) {
            Files.delete(p);
        }
        // The add-on must be marked applicable before the framework will pass status changes to
        // the handler.
        SecurityAddOnFlags.getInstance().setAddonApplicable(ADDON, true);

        // Status 1 enables: the files are written, the customer parameter and scheduler are
        // switched on, and the cache holds STATUS 1.
        assertTrue(new SecurityAddonHandlerUtil().updateAddOnStatus(1, Collections.singletonList(ADDON)));
        assertEquals(2, files(settings, "dlp-globalsetting.json", "dlp-consentsetting.json").size());
        assertEquals("true", customerParam("DLP_ADDON_ENABLED"));
        assertTrue(CustomerInfoUtil.isDLPAddonEnabled());
        assertEquals(Boolean.TRUE, ApiFactoryProvider.getSchedulerAPI().isSchedulerEnabled(TASK));
        assertEquals("1", AddOnsCacheUtil.getAddOnParamsFromCache(ADDON).getProperty("STATUS"));
        assertEquals(1, addonMeta().getJSONArray("addons").getJSONObject(0).getInt("status"));
        JSONObject meta = SoMApiFactoryProvider.getDcMetaDataAPI().getMetaState(1L);
        // The current meta-data version is kept so the disable below can be shown to raise it.
        long first = meta.getJSONObject("masterParams").getJSONObject("dlp-addon-status-change").getLong("version");
        // Backslashes are turned into slashes so the check holds for Windows path separators too.
        assertEquals("client-data/1", meta.getJSONObject("masterRepository").getJSONObject("AddOnStatusChange").getString("directory").replace('\\', '/'));
        assertEquals("dlp-meta.json", meta.getJSONObject("masterRepository").getJSONObject("DLPAddOnStatusChange").getString("fileName"));
        assertTrue(Files.readString(webapp().resolve("client-data/1/master-meta-data.xml")).contains("AddOnStatusChange"));

        // status 2 (enable for specific resources) takes both enable branches too: the parameter stays true, the cache is refreshed
        assertTrue(new SecurityAddonHandlerUtil().updateAddOnStatus(2, Collections.singletonList(ADDON)));
        assertEquals("true", customerParam("DLP_ADDON_ENABLED"));
        assertEquals("2", AddOnsCacheUtil.getAddOnParamsFromCache(ADDON).getProperty("STATUS"));

        // Status 0 disables: parameter false, scheduler off, cache entry removed and the add-on
        // meta marked not enabled.
        assertTrue(new SecurityAddonHandlerUtil().updateAddOnStatus(0, Collections.singletonList(ADDON)));
        assertEquals("false", customerParam("DLP_ADDON_ENABLED"));
        assertFalse(CustomerInfoUtil.isDLPAddonEnabled());
        assertEquals(Boolean.FALSE, ApiFactoryProvider.getSchedulerAPI().isSchedulerEnabled(TASK));
        assertNull(AddOnsCacheUtil.getAddOnParamsFromCache(ADDON));
        assertFalse(addonMeta().getJSONArray("addons").getJSONObject(0).getBoolean("enabled"));
        assertTrue(SoMApiFactoryProvider.getDcMetaDataAPI().getMetaState(1L).getJSONObject("masterParams")
                .getJSONObject("dlp-addon-status-change").getLong("version") > first);
    }

    /** Free-licence branch of the add-on handler: a computer change under licence "F" clears the DLP collections outside the free-edition group; under "R" nothing. */
    @Test
    public void computersModifiedUnderFreeLicence() throws Exception {
        SecurityAddOnFlags.getInstance().setAddonApplicable(ADDON, true);
        // Finance is marked as the free-edition group that DLP may keep.
        CustomerParamsHandler.getInstance().addOrUpdateParameter("FREE_EDITION_CG_ID", finance.toString(), 1L);
        // Under licence "R" a new computer leaves Sales' collection untouched, still 1.
        SoMCoreUtil.getInstance().addComputer("PC-3", "CORP", 1L, 1, true);
        assertEquals(1, HookFixtures.liveCollections(sales));

        LicenseProvider.getInstance().setLicenseType("F");
        // Under licence "F" the same change clears every DLP collection outside Finance.
        SoMCoreUtil.getInstance().addComputer("PC-4", "CORP", 1L, 1, true);
        assertEquals(0, HookFixtures.liveCollections(sales));
        assertEquals(1, HookFixtures.liveCollections(finance));
    }

    /** Trashing the DLP policies of one customer takes that customer's policies and leaves the others' with their collections. */
    @Test
    public void trashingPoliciesTakesOnlyTheGivenCustomers() throws Exception {
        Long pc = SoMCoreUtil.getInstance().addComputer("PC-9", "CORP", 1L, 1, true);
        Long legal = SoMCustomGroupCoreUtil.addCustomGroup("Legal", 1, 1, 1L, 2L, List.of(pc));
        long otherCustomers = HookFixtures.policy(host, legal, HookFixtures.dataGroup(host, "Contracts"));
        // The new policy is moved to customer 2, so only it belongs to the customer being trashed.
        HostTestSupport.exec("UPDATE \"PolicyToCustomerRel\" SET \"CUSTOMER_ID\" = 2 WHERE \"POLICY_ID\" = ?", otherCustomers);
        String policies = "SELECT \"POLICY_ID\" FROM \"PolicyToCustomerRel\" WHERE \"CUSTOMER_ID\" = ?";
        // Snapshot of customer 1's policies, which must survive the trash unchanged.
        List<String> firstCustomers = HostTestSupport.rows(policies, 1L);

        // The trash goes through the queue, so its effects are checked only after the queue is
        // idle.
        new DlpAddonHandler().trashDLPPolicies(2L);
        DCQueueHandler.awaitIdle(10000);
        assertEquals(List.of(), HostTestSupport.rows("SELECT \"POLICY_ID\" FROM \"Policy\" WHERE \"POLICY_ID\" = ?", otherCustomers));
        assertEquals(0, HookFixtures.liveCollections(legal));
        assertEquals(firstCustomers, HostTestSupport.rows(policies, 1L));
        assertEquals(1, HookFixtures.liveCollections(finance));
    }

    /** The licence service's StartUp, migrate and reset reach DLPLicenseHandler and write their state. */
    @Test
    public void licenceChangesRunTheLicenceHandler() throws Exception {
        // Start-up turns the DLP module and add-on on and turns off patch menu and inventory scan
        // in the agent settings.
        LicenseProvider.getInstance().fireStartUp();
        assertEquals("true", sym("DLP_STARTUP"));
        assertEquals("true", sym("dlp_ro_disabled"));
        assertEquals("DLP", sym("DMApplication.enabledModules"));
        assertEquals("true", customerParam("DLP_ADDON_ENABLED"));
        assertTrue(CustomerInfoUtil.isDLPAddonEnabled());
        assertEquals("false", sym("ues.ADSYNC_NOT_SCHEDULE"));
        assertTrue(MessageProvider.getInstance().isMessageHidden("ADSYNC_NOT_SCHEDULE", null));
        assertEquals("false", AgentSettingsUtil.getAgentSettings(1L).getProperty("SHOW_PATCH_MENU"));
        assertEquals("false", AgentSettingsUtil.getAgentPostInstSettings(1L).getProperty("INVENTORY_SCAN"));

        // A dynamic custom group with one computer, whose policy the migrate step is expected to
        // remove.
        Long dynamic = SoMCustomGroupCoreUtil.addCustomGroup("Dynamic", 2, 2, 1L, 2L, List.of(SoMCoreUtil.getInstance().addComputer("PC-5", "CORP", 1L, 1, true)));
        long dynamicPolicy = HookFixtures.policy(host, dynamic, HookFixtures.dataGroup(host, "Dynamic data"));
        // Each returned row is the column values joined by '|', so "1|1|1" means one matching row
        // in each of the three tables.
        String policyRows = "SELECT (SELECT COUNT(*) FROM `Policy` WHERE `POLICY_ID` = ?), (SELECT COUNT(*) FROM `DLPPolicyDetails`"
                + " WHERE `DLP_POLICY_ID` = ?), (SELECT COUNT(*) FROM `ResourcePolicy` WHERE `POLICY_ID` = ?)";
        Path policyFile = webapp().resolve("client-data/1/dlp-resources/dlp-policy/" + dynamicPolicy + ".json");
        // The policy and its file are produced asynchronously, so both waits come before the first
        // check.
        ApiFactoryProvider.getSchedulerAPI().awaitAsyncIdle(10000);
        DCQueueHandler.awaitIdle(10000);
        assertEquals(List.of("1|1|1"), HostTestSupport.rows(policyRows, dynamicPolicy, dynamicPolicy, dynamicPolicy));
        assertTrue(Files.exists(policyFile));
        // Migrate deletes the dynamic group, its policy rows in all three tables and its policy
        // file, and turns user logon tracking off.
        LicenseProvider.getInstance().fireMigrate(true);
        ApiFactoryProvider.getSchedulerAPI().awaitAsyncIdle(10000);
        DCQueueHandler.awaitIdle(10000);
        assertEquals("the deleted dynamic group's DLP policy goes with it", List.of("0|0|0"),
                HostTestSupport.rows(policyRows, dynamicPolicy, dynamicPolicy, dynamicPolicy));
        assertFalse(Files.exists(policyFile));
        assertEquals("false", customerParam("USER_LOGON_TRACKING"));
        assertEquals("DLP", sym("DMApplication.enabledModules"));
        assertTrue(HostTestSupport.rows("SELECT * FROM \"CustomGroup\" WHERE \"RESOURCE_ID\" = ?", dynamic).isEmpty());
        assertEquals("endpoint-dlp/help", SMPAPIFactoryProvider.getUESAPI().getServerInfoProps().getProperty("help.url"));

        // A reset with false leaves dlp_ro_disabled as start-up set it; only a reset with true
        // undoes the DLP state.
        LicenseProvider.getInstance().fireReset(false);
        assertEquals("true", sym("dlp_ro_disabled"));
        LicenseProvider.getInstance().fireReset(true);
        assertEquals("false", sym("dlp_ro_disabled"));
        // The true reset brings back the module list, logon tracking and the patch menu, and
        // switches the daily task off.
        assertEquals("DC,MDM,OSD", sym("DMApplication.enabledModules"));
        assertEquals("true", customerParam("USER_LOGON_TRACKING"));
        assertEquals(Boolean.FALSE, ApiFactoryProvider.getSchedulerAPI().isSchedulerEnabled(TASK));
        assertEquals("true", AgentSettingsUtil.getAgentSettings(1L).getProperty("SHOW_PATCH_MENU"));
        assertTrue(Files.readString(webapp().resolve("client-data/1/agent-settings.xml")).contains("SHOW_PATCH_MENU"));
        assertNotNull(SoMApiFactoryProvider.getDcMetaDataAPI().getMetaState(1L).getJSONObject("masterParams").optJSONObject("ProductCodes"));
    }

    /** The scheduler switch driven by the conf files, and the DLP role mapping of the admins. */
    @Test
    public void licenceUtilSwitchesSchedulesAndRoles() throws Exception {
        DlpLicenseUtill util = new DlpLicenseUtill();
        Path conf = HostDb.serverHome().resolve("conf");
        // The conf folder may not exist yet in the test's server home, so it is created before the
        // two files are written.
        Files.createDirectories(conf);
        // keys of the first file are workflows, of the second schedule names
        Files.writeString(conf.resolve("dlp_Unused_Scheduletasks.properties"), TASK + "=workflow\n");
        Files.writeString(conf.resolve("dlp_Unused_Schedules.properties"), CRS + "=schedule\n");
        // Both names, one from each file, are switched on together and then off together.
        util.changeSchedulerStatusForDLP(true);
        assertEquals(Boolean.TRUE, ApiFactoryProvider.getSchedulerAPI().isSchedulerEnabled(TASK));
        assertEquals(Boolean.TRUE, ApiFactoryProvider.getSchedulerAPI().isSchedulerEnabled(CRS));
        util.changeSchedulerStatusForDLP(false);
        assertEquals(Boolean.FALSE, ApiFactoryProvider.getSchedulerAPI().isSchedulerEnabled(TASK));
        assertEquals(Boolean.FALSE, ApiFactoryProvider.getSchedulerAPI().isSchedulerEnabled(CRS));

        // Each admin's DLP roles as "account:role", sorted, so the list can be compared exactly.
        String dlpRoles = "SELECT \"ACCOUNT_ID\" || ':' || \"ROLE_ID\" FROM \"AaaAuthorizedRole\" WHERE \"ROLE_ID\" IN (2, 3, 4) ORDER BY 1";
        util.removeDLPRolesFromAdmin();
        assertTrue(HostTestSupport.rows(dlpRoles).isEmpty());
        util.mapDLPRolesToAdmin();
        // Two admins (accounts 1 and 2) each get roles 2, 3 and 4, making six rows.
        assertEquals(Arrays.asList("1:2", "1:3", "1:4", "2:2", "2:3", "2:4"), HostTestSupport.rows(dlpRoles));
        // a partial mapping is left as it is: once any admin holds a DLP role, nothing is added
        HostTestSupport.exec("DELETE FROM \"AaaAuthorizedRole\" WHERE \"ACCOUNT_ID\" = 2 AND \"ROLE_ID\" = 4");
        util.mapDLPRolesToAdmin();
        // Six rows minus the deleted 2:4 leaves 5.
        assertEquals(5, HostTestSupport.rows(dlpRoles).size());
    }

    // ------------------------------------------------------------------------------------------

    private static Path webapp() {
        // The host's web application folder under the server home, parent of the client-data tree.
        return HostDb.serverHome().resolve("webapps").resolve(DCMetaDataUtil.WEBAPP_NAME);
    }

    private static JSONObject addonMeta() throws Exception {
        // The add-on meta file for customer 1, whose first entry holds the status and enabled
        // flag.
        return new JSONObject(Files.readString(webapp().resolve("client-data/1/addons-meta.json")));
    }

    private static List<Path> files(Path dir, String... names) throws Exception {
        // Walks the whole subtree and keeps every path whose file name matches one of the names,
        // at any depth; the try block closes the walk's stream.
        try (Stream<Path> all = Files.walk(dir)) {
            return all.filter(p -> Arrays.asList(names).contains(p.getFileName().toString())).collect(Collectors.toList());
        }
    }
}
