/*
 * Integration tests for how the DLP module reacts to host events. The class starts one example
 * host, creates one "PII" data group and enables the EndpointDLP add-on. Each test then adds,
 * moves, unmanages, deletes or re-manages computers, or fires domain events. It calls idle()
 * before reading the policy, settings and leak-prevention rows and the per-domain computer-dlp.xml
 * files, so the queued work has been handled first. Both tests share the host and the data group.
 * They use separate computers, domains and group names, so neither test's rows or files show up in
 * the other's assertions.
 */
package com.me.smp.dlp.core.service.listernerDataProcessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.me.smp.dlp.core.agent.AgentJobsSupport.addPolicy;
import static com.me.smp.dlp.core.agent.AgentJobsSupport.idle;
import static com.me.smp.examplehost.HostTestSupport.rows;

import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.adventnet.sym.server.admin.SoMHandler;
import com.me.dc.customgroup.core.SoMCustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.smp.dlp.api.v1.service.DlpAddonService;
import com.me.smp.dlp.core.integration.HookFixtures;
import com.me.smp.examplehost.ExampleHost;
import com.me.smp.examplehost.HostTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The host fires custom-group changes (CustomGroupUtil) and computer/domain events
 * (SoMHandler) at the listeners the module registered at start; they queue on
 * dlp-cg-listener-data and DlpCGListenerDataProcessor updates the DLP rows and files.
 */
public class HostListenerJobsTest {

    /**
     * Shared by both tests. It is started once in start() and stopped in stop(), so every test
     * sees rows left by the earlier one.
     */
    private static ExampleHost host;
    private static long dataGroup;

    @BeforeClass
    public static void start() throws Exception {
        host = HostTestSupport.startHost();
        // The REST call needs the running host, so the data group is created after startHost.
        // Every policy the tests deploy classifies by this group.
        dataGroup = HookFixtures.dataGroup(host, "PII");
        new DlpAddonService().enableAddon("EndpointDLP", 1);
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    private static String domainFile(String domain) throws Exception {
        // The path is the customer-1 client data directory, then
        // domain-data/<domain>/computer-dlp.xml. A missing file gives null rather than an
        // exception, so a test can assert that a domain never got a file.
        Path file = Path.of(DCMetaDataUtil.getInstance().getClientDataDir(1L), "domain-data", domain, "computer-dlp.xml");
        return Files.exists(file) ? Files.readString(file) : null;
    }

    private static List<String> policyRows(Long resource) throws Exception {
        // rows() gives one string per row with the columns joined by "|". For example, a waiting
        // member reads "<policy>|12|smp.dlp.policystatus.waitingforagent", which is the form the
        // assertions compare against.
        return rows("SELECT \"POLICY_ID\", \"STATUS_ID\", \"REMARKS\" FROM \"ResourcePolicy\" WHERE \"RESOURCE_ID\"=?", resource);
    }

    /** The agent reports the policy applied (status 6) with its settings, through the servlet. */
    private static void applied(Long resource, Long policy) throws Exception {
        // The resource id goes both in the query string and in the body. The body reports the
        // policy as loaded, with its override and auto-classify settings, its leak-prevention
        // actions and an empty boundary.
        HostTestSupport.call(host, "POST", "/dlp/agentdata?actionToCall=dlp-resource-policy-status&resourceid=" + resource, null, null,
                "{\"resourceID\":" + resource + ",\"policyLoadedInfo\":[{\"policyID\":" + policy + "}],\"policySettings\":"
                + "{\"overRideIfFalsePositive\":true,\"autoClassifyBoundaryData\":true},\"dlpLeakPreventRules\":{\"webUpload\":2,"
                + "\"fileAccess\":10,\"usbTransfer\":2,\"filePrint\":10,\"screenCapture\":10,\"nativeEmail\":10},\"dlpBoundary\":"
                + "{\"emailClient\":[],\"emailDomains\":[],\"externalStorageDevices\":[],\"usbPrinters\":[],\"networkPrinters\":[],"
                + "\"webDomains\":[],\"workApplications\":[],\"managedBrowsers\":[]},\"dataGroups\":{\"classificationGroups\":[]}}");
        // The status report is handled through the queue, so callers can read the rows right after
        // applied returns.
        idle();
    }

    @Test
    public void customGroupChangeUpdatesThePolicyStatusRowsAndTheDomainFiles() throws Exception {
        SoMCoreUtil som = SoMCoreUtil.getInstance();
        // The two computers sit in different domains, so moving the group membership from one to
        // the other changes two separate domain files.
        Long a = som.addComputer("A-1", "CORP", 1L, 1, true);
        Long b = som.addComputer("B-1", "SALES", 1L, 1, true);
        Long cg = SoMCustomGroupCoreUtil.addCustomGroup("Group-L1", 1, 1, 1L, 2L, List.of(a));
        // A member the agent has not reported on yet gets status 12 with the waiting-for-agent
        // remark.
        Long policy = addPolicy(host, cg, dataGroup, false);
        assertEquals(List.of(policy + "|12|smp.dlp.policystatus.waitingforagent"), policyRows(a));
        assertTrue(domainFile("CORP").contains("MEMBER_RESOURCE_ID=\"" + a + "\""));
        // SALES has no member of any DLP-targeted group yet, so no file is written for it.
        assertEquals(null, domainFile("SALES"));

        // Adds b to the group and removes a, as the assertions below show.
        SoMCustomGroupCoreUtil.updateCustomGroupMembers(cg, List.of(b), List.of(a));
        idle();
        // Leaving the group removes a's policy row entirely. For the new member b, the remark is
        // newly-added-device rather than waiting-for-agent.
        assertEquals(List.of(), policyRows(a));
        assertEquals(List.of(policy + "|12|smp.dlp.policystatus.newlyaddeddevice"), policyRows(b));
        // CORP's file is kept but rewritten as an empty <data/> element. The file text is the
        // failure message, so a mismatch shows what was written.
        assertTrue(domainFile("CORP"), domainFile("CORP").contains("<data/>"));
        assertTrue(domainFile("SALES"), domainFile("SALES").contains("MEMBER_RESOURCE_ID=\"" + b + "\""));
    }

    @Test
    public void computerAndDomainEventsUpdateOrRemoveTheComputersDlpRows() throws Exception {
        SoMCoreUtil som = SoMCoreUtil.getInstance();
        Long c = som.addComputer("C-1", "HR", 1L, 1, true);
        Long d = som.addComputer("D-1", "HR", 1L, 1, true);
        Long policy = addPolicy(host, SoMCustomGroupCoreUtil.addCustomGroup("Group-L2", 1, 1, 1L, 2L, List.of(c, d)), dataGroup, false);
        // Status 6 with the success remark, plus exactly one settings row and one leak-prevention
        // row for c, come from this agent report.
        applied(c, policy);
        String settings = "SELECT * FROM \"ResDeploymentPolicySetting\" WHERE \"SETTING_RESOURCE_ID\"=?";
        String leak = "SELECT * FROM \"ResLeakPrevention\" WHERE \"RESOURCE_ID\"=?";
        assertEquals(List.of(policy + "|6|smp.dlp.policystatus.success"), policyRows(c));
        // The sizes are non-negative counts, so their product is 1 only when each table holds
        // exactly one row for c (1 × 1).
        assertEquals(1, rows(settings, c).size() * rows(leak, c).size());

        // Unmanaging removes all three kinds of rows, not just the policy status.
        som.setManaged(c, false);
        idle();
        assertEquals(List.of(), policyRows(c));
        assertEquals(List.of(), rows(settings, c));
        assertEquals(List.of(), rows(leak, c));
        // A re-managed computer comes back as newly added, with status 12, and not with its
        // earlier applied status 6.
        som.setManaged(c, true);
        idle();
        assertEquals(List.of(policy + "|12|smp.dlp.policystatus.newlyaddeddevice"), policyRows(c));
        som.deleteComputer(d);
        idle();
        assertEquals(List.of(), policyRows(d));

        // A domain added without dynamic groups changes nothing; a domain now managed gets its meta-data file.
        Path hrFile = Path.of(DCMetaDataUtil.getInstance().getClientDataDir(1L), "domain-data", "HR", "computer-dlp.xml");
        // Files.delete throws if the file is absent, so this step also proves the deployment wrote
        // HR's file. Deleting it lets the next steps show which domain event rewrites it.
        Files.delete(hrFile);
        SoMHandler.getInstance().fireDomainsAdded(som.domainEvent(1L, "HR"));
        idle();
        assertEquals(null, domainFile("HR"));
        // After the managed event, the rewritten file lists c, which is still an HR member of
        // Group-L2.
        SoMHandler.getInstance().fireDomainsManaged(som.domainEvent(1L, "HR"));
        idle();
        assertTrue(domainFile("HR"), domainFile("HR").contains("MEMBER_RESOURCE_ID=\"" + c + "\""));
    }
}
