/*
 * Runs the host's usage-tracker collection against a database seeded through the host's own
 * fixtures and plain SQL, then checks the tracker's counts against what was seeded. One host is
 * started per class and shared by the single test. The test adds two computers, one group each
 * under a policy using the same data group, and sums, audit events and a customer parameter, then
 * waits for async work before reading MEDMTracker.collectAll(). Each assertion pairs a tracked
 * value with the rows that produce it.
 */
package com.me.smp.dlp.metracker;

import static com.me.smp.examplehost.HostTestSupport.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.me.dc.customgroup.core.SoMCustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.onpremise.server.metrack.MEDMTracker;
import com.me.smp.dlp.core.integration.HookFixtures;
import com.me.smp.examplehost.ExampleHost;
import com.me.smp.examplehost.HostTestSupport;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The host's usage tracker collects MEDataLeakPrevCommonImpl (bound as "metracker") and gets counts from the tables. */
public class UsageTrackerJobsTest {

    /**
     * Shared by the whole class; start() sets it before any test and stop() uses it after all
     * tests.
     */
    private static ExampleHost host;

    @BeforeClass
    public static void start() throws Exception {
        // Gives the class a fresh server home and database, so counts start from the seeded rows
        // only.
        host = HostTestSupport.startHost();
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    @Test
    public void trackerCountsFromTheTables() throws Exception {
        Long pc1 = SoMCoreUtil.getInstance().addComputer("PC-1", "CORP", 1L, 1, true);
        Long pc2 = SoMCoreUtil.getInstance().addComputer("PC-2", "CORP", 1L, 1, true);
        long pii = HookFixtures.dataGroup(host, "PII");
        HookFixtures.dataGroup(host, "Unused");
        // Both policies use the PII group, each on a custom group holding one computer, so two
        // machines and one associated data group.
        HookFixtures.policy(host, SoMCustomGroupCoreUtil.addCustomGroup("Finance", 1, 1, 1L, 2L, List.of(pc1)), pii);
        HookFixtures.policy(host, SoMCustomGroupCoreUtil.addCustomGroup("Sales", 1, 1, 1L, 2L, List.of(pc2)), pii);
        // Waits up to ten seconds each for the scheduler's async work and the queue to go idle, so
        // work queued by the fixtures is done before rows are added and counted.
        ApiFactoryProvider.getSchedulerAPI().awaitAsyncIdle(10000);
        DCQueueHandler.awaitIdle(10000);
        // Per-machine sums: 3+4 gives 7 immediate posts and 1+2 gives 3 inside-boundary uploads,
        // checked as strings below.
        exec("INSERT INTO \"DLPEventMetrackData\" (\"RESOURCE_ID\", \"IMMEDIATE_POST_COUNT\", \"FILE_UPLOAD_INSIDE_BOUNDARY_EVENT\") VALUES (?, 3, 1), (?, 4, 2)", pc1, pc2);
        // a blocked upload, two blocked USB transfers, an allowed print to each printer kind
        long[][] events = {{1, 1, 8}, {2, 1, 1}, {3, 1, 1}, {4, 0, 5}, {5, 0, 6}};
        for (long[] e : events) {
            // Every event row is on PC-1, with e[0] as its id, e[1] and e[2] per the comment
            // above, and the current time.
            exec("INSERT INTO \"ResFileAudit\" VALUES (?, ?, 'ann', ?, ?, ?, 'x')", e[0], pc1, e[1], System.currentTimeMillis(), e[2]);
            // One file row per event, sharing the event's id.
            exec("INSERT INTO \"EventFiles\" (\"FILE_ID\", \"FILE_AUDIT_ID\", \"FILE_NAME\") VALUES (?, ?, 'a.docx')", e[0], e[0]);
        }
        exec("INSERT INTO \"CustomerParams\" VALUES (1, '_dlp_limitReachedDayCount', '12')");

        Map<String, Properties> all = MEDMTracker.collectAll();
        // The tracker's results are keyed by implementing class name.
        Properties dlp = all.get(MEDataLeakPrevCommonImpl.class.getName());
        assertEquals(16, dlp.size());

        JSONObject trend = (JSONObject) dlp.get("PolicyDeploymentTrendDetails");
        assertEquals(2, trend.getLong("deployedPolicyCount"));
        long groups = Long.parseLong(HostTestSupport.rows("SELECT COUNT(*) FROM \"DataGroup\"").get(0));
        assertEquals(1, trend.getLong("associatedDataGroupCount"));
        // Only PII is associated, so the unassociated count is the table's row count minus one;
        // reading the count keeps any other data group rows in it.
        assertEquals(groups - 1, trend.getLong("unAssociatedDataGroupCount"));
        assertTrue(trend.getLong("FirstPolicyCreationTime") > 0);
        JSONObject settings = (JSONObject) dlp.get("PolicyDeploymentSettingDetails");
        assertEquals(2, settings.getLong("FPOverrideEnabledCount"));
        assertEquals(0, settings.getLong("SourceBasedAutoClassify"));
        assertEquals(2, settings.getLong("ClipboardRestrictionCount"));
        assertEquals(2, settings.getLong("DeployedDLPPolicyMachineCount"));
        JSONObject actions = (JSONObject) dlp.get("LeakPreventionActionDetails");
        assertEquals(2, actions.getLong("UsbFTBlockedCount"));
        assertEquals(2, actions.getLong("EmailNoActionCount"));
        // Both prints were allowed, so none are blocked; the next asserts count the blocked
        // upload, the two USB transfers and the two prints.
        assertEquals(0, actions.getLong("PrintingBlockedCount"));
        JSONObject events2 = (JSONObject) dlp.get("DlpEventReportDetails");
        assertEquals("7", events2.getString("ImmediatePostCount"));
        assertEquals("3", events2.getString("FileUploadInsideBoundaryEvent"));
        assertEquals(1, events2.getInt("FileUploadBlockedCount"));
        assertEquals(2, events2.getInt("ExternalStorageBlockedCount"));
        assertEquals(2, events2.getInt("PrintingAllowedCount"));
        assertEquals("12", ((JSONObject) dlp.get("AuditSettingDetails")).getString("LimitReachedDayCount"));
    }
}
