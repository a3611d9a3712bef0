/*
 * Exercises the DLP factory bridge that other host modules call, against a started example host.
 * It builds one computer in two custom groups, each holding a policy. It then deletes one policy
 * through the factory and checks that only the other policy's rows and collection survive. Next it
 * drives the agent-settings reset and migrate modes and toggles the daily scheduler. The host is
 * started once for the class and stopped after it, so database and scheduler state are shared
 * across the class.
 */
package com.me.smp.dlp.api.v1.controller;

import static com.me.smp.examplehost.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;

import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.me.dc.customgroup.core.SoMCustomGroupCoreUtil;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.dc.server.factory.smp.DLPAPIFACTORY;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.dlp.core.integration.HookFixtures;
import com.me.smp.examplehost.ExampleHost;
import com.me.smp.examplehost.HostTestSupport;

import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Other host modules call DlpInternalController through DLPApiFactoryProvider (bound as dlpapifactory). */
public class InternalApiJobsTest {

    /**
     * Shared by the whole class; start must have run before any host helper touches the database.
     */
    private static ExampleHost host;

    @BeforeClass
    public static void start() throws Exception {
        host = HostTestSupport.startHost();
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    @Test
    public void bridgeDeletesPoliciesAndSwitchesAgentAndSchedules() throws Exception {
        Long pc1 = SoMCoreUtil.getInstance().addComputer("PC-1", "CORP", 1L, 1, true);
        Long finance = SoMCustomGroupCoreUtil.addCustomGroup("Finance", 1, 1, 1L, 2L, List.of(pc1));
        Long sales = SoMCustomGroupCoreUtil.addCustomGroup("Sales", 1, 1, 1L, 2L, List.of(pc1));
        long dataGroup = HookFixtures.dataGroup(host, "PII");
        long kept = HookFixtures.policy(host, finance, dataGroup);
        long deleted = HookFixtures.policy(host, sales, dataGroup);
        // Creating policies sets off asynchronous scheduler tasks and queue work, so both are
        // waited on (up to 10 seconds each) to keep that pending work from racing the delete
        // below.
        ApiFactoryProvider.getSchedulerAPI().awaitAsyncIdle(10000);
        DCQueueHandler.awaitIdle(10000);
        DLPAPIFACTORY api = DLPApiFactoryProvider.getDLPApiFactory();

        assertEquals(Boolean.TRUE, api.deleteDLPPolicy(Collections.singletonList(deleted), 1L));
        // Deletion finishes through the queue, so the row checks only hold once the queue drains.
        DCQueueHandler.awaitIdle(10000);
        // rows returns each row as a string, so the surviving ID is compared in string form, and a
        // one-element list means exactly one policy is left.
        assertEquals(Collections.singletonList(String.valueOf(kept)), rows("SELECT \"POLICY_ID\" FROM \"Policy\""));
        assertEquals(Collections.singletonList(String.valueOf(kept)), rows("SELECT \"DLP_POLICY_ID\" FROM \"DLPPolicyDetails\""));
        // The kept policy's group keeps its one collection, while the deleted policy's group has
        // none.
        assertEquals(1, HookFixtures.liveCollections(finance));
        assertEquals(0, HookFixtures.liveCollections(sales));
        assertEquals(0, rows("SELECT * FROM \"ResourcePolicy\" WHERE \"POLICY_ID\" = ?", deleted).size());

        // Reset runs first, so the migrate step below is seen flipping SHOW_INV_MENU from true to
        // false while the tray icon setting stays true.
        api.modifyAgentSettings("reset");
        assertEquals("true", AgentSettingsUtil.getAgentSettings(1L).getProperty("SHOW_INV_MENU"));
        assertEquals("true", AgentSettingsUtil.getAgentPostInstSettings(1L).getProperty("PATCH_SCAN"));
        api.modifyAgentSettings("migrate");
        assertEquals("false", AgentSettingsUtil.getAgentSettings(1L).getProperty("SHOW_INV_MENU"));
        assertEquals("true", AgentSettingsUtil.getAgentSettings(1L).getProperty("SHOW_AGENT_TRAYICON"));

        // The scheduler state is read back by task name after each toggle, so both directions of
        // the switch are covered.
        api.changeDlpSchedulerState(true);
        assertEquals(Boolean.TRUE, ApiFactoryProvider.getSchedulerAPI().isSchedulerEnabled("DLPDailyTask"));
        api.changeDlpSchedulerState(false);
        assertEquals(Boolean.FALSE, ApiFactoryProvider.getSchedulerAPI().isSchedulerEnabled("DLPDailyTask"));
    }
}
