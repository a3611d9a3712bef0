/*
 * Tests the agent upload path end to end: each post goes to the host's /dlp/agentdata endpoint
 * with an actionToCall, waits for the queues to drain, then checks the stored rows or the mail
 * files. Setup seeds PC-1 in Finance, whose policy sends mail, and PC-2 in Sales, whose policy
 * does not. It also sets the notification recipient and records one upload made before the add-on
 * is enabled. All tests share one host and database, so each test picks out its own rows by
 * resource or by a distinct user name.
 */
package com.me.smp.dlp.core.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.me.smp.examplehost.HostTestSupport.rows;

import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.me.dc.customgroup.core.SoMCustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.smp.dlp.api.v1.service.DlpAddonService;
import com.me.smp.dlp.core.integration.HookFixtures;
import com.me.smp.examplehost.ExampleHost;
import com.me.smp.examplehost.HostDb;
import com.me.smp.examplehost.HostTestSupport;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Agents post their data to DlpServlet through the example host; the queues deliver it to
 * the processors bound in dlp-module.properties, which store it.
 */
public class AgentDataJobsTest {

    /**
     * Started once in start and stopped in stop, so every test sees the database state left by the
     * others.
     */
    private static ExampleHost host;
    /**
     * Only PC-1 is in Finance, whose policy has mail on, so mail tests expect mails only from
     * events posted for this resource.
     */
    private static Long pc1;
    private static Long pc2;
    /**
     * Id of the Finance policy; the policy status test expects it in PC-1's ResourcePolicy row.
     */
    private static Long policy1;
    /**
     * Captured in setup because enableAddon runs right after and cannot be undone for a single
     * test; the first test asserts it was 403.
     */
    private static int statusBeforeEnable;

    @BeforeClass
    public static void start() throws Exception {
        host = HostTestSupport.startHost();
        SoMCoreUtil som = SoMCoreUtil.getInstance();
        pc1 = som.addComputer("PC-1", "CORP", 1L, 1, true);
        pc2 = som.addComputer("PC-2", "CORP", 1L, 1, true);
        SoMCustomGroupCoreUtil.addCustomGroup("All Managed Computers", 10, 1, 1L, 1L, List.of(pc1, pc2));
        Long finance = SoMCustomGroupCoreUtil.addCustomGroup("Finance", 1, 1, 1L, 2L, List.of(pc1));
        Long sales = SoMCustomGroupCoreUtil.addCustomGroup("Sales", 1, 1, 1L, 2L, List.of(pc2));
        // The same data group is given to both policies as their only classification id.
        long dataGroup = HookFixtures.dataGroup(host, "PII");
        policy1 = AgentJobsSupport.addPolicy(host, finance, dataGroup, true);
        AgentJobsSupport.addPolicy(host, sales, dataGroup, false);
        // The mail test later expects every mail to carry this address in its To header.
        assertEquals(200, HostTestSupport.call(host, "PUT", "/api/dlp/settings/notification-settings/1", null,
                "application/notificationSettings.v1+json", "{\"notificationSettings\":{\"mailIds\":\"dlp-admin@example.com\"}}").statusCode());
        // Drains the work left by the policy and settings calls so the pre-enable post below is
        // handled on its own.
        AgentJobsSupport.idle();
        // Posted while the add-on is still off, so it must be refused and must store nothing; the
        // stored row later shows count 1 from the post made after enabling.
        statusBeforeEnable = post("dlp-event-metrack-data", "computer=PC-1&domain=CORP", metrack(pc1, 1)).statusCode();
        new DlpAddonService().enableAddon("EndpointDLP", 1);
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    /**
     * The query is appended as is, so callers must percent-encode it themselves (for example %2F).
     * The status is read before waiting, so it shows only whether the servlet accepted the post;
     * the 10000 ms wait lets the queued processors store rows before any assertion.
     */
    private static HttpResponse<String> post(String action, String query, String body) throws Exception {
        HttpResponse<String> r = HostTestSupport.call(host, "POST", "/dlp/agentdata?actionToCall=" + action + "&" + query, null,
                "application/json", body);
        DCQueueHandler.awaitIdle(10000);
        return r;
    }

    /**
     * listFiles returns null when the mails directory does not exist, which is treated as no
     * mails.
     */
    private static List<String> mails() throws Exception {
        File[] files = HostDb.serverHome().resolve("mails").toFile().listFiles((d, n) -> n.endsWith(".mail"));
        List<String> out = new ArrayList<>();
        for (File f : files == null ? new File[0] : files) {
            out.add(Files.readString(f.toPath()));
        }
        return out;
    }

    /**
     * The counters are fixed at 2 to 8, so metrack(pc1, 1) is expected to store the row
     * pc1|1|2|3|4|5|6|7|8, with count as the second column.
     */
    private static String metrack(Long res, int count) {
        return "{\"ResourceId\":" + res + ",\"ImmediatePostCount\":" + count + ",\"FileAccessInsideBoundaryEvent\":2,"
                + "\"FileUploadInsideBoundaryEvent\":3,\"EmailInsideBoundaryEvent\":4,\"ExternalStorageInsideBoundaryEvent\":5,"
                + "\"FileAccessArchiveFileCount\":6,\"AuditEventArchiveFileCount\":7,\"PrintingInsideBoundaryEvent\":8}";
    }

    /** Old format: one web upload with a business override, one mail with a data-class false positive. */
    private static String oldEvents(Long res, String user) {
        // The Java literal "\\\\" gives two backslashes in the JSON, which the JSON parser turns
        // into one, so the stored path is C:\docs\pay.xlsx.
        String file = "{\"aboutFile\":{\"filePath\":\"C:\\\\docs\\\\pay.xlsx\",\"fileFormatHeader\":\"xlsx\"},\"matchReason\":2,"
                + "\"fileContentInfo\":{\"labelId\":1,\"allMatchedRules\":[{\"labelId\":1,\"triplets\":[{\"rules\":[{\"ruleId\":11,\"occurenceCount\":3}]}]}]}}";
        // The upload (eventType 8, actionTaken 3) carries justification 2 and host upload.example;
        // the mail (eventType 16, actionTaken 8) carries the non-work domain out.example. Both
        // reuse the same file entry.
        return "{\"resourceID\":" + res + ",\"eventList\":["
                + "{\"eventType\":8,\"userLoggedIn\":\"" + user + "\",\"fileEventInfo\":{\"actionTaken\":3,\"timestamp\":1700000000000,"
                + "\"justificationID\":2,\"customJustificationInfo\":\"month end\",\"hostname\":\"upload.example\"},\"filesInfo\":[" + file + "]},"
                + "{\"eventType\":16,\"userLoggedIn\":\"" + user + "\",\"fileEventInfo\":{\"actionTaken\":8,\"timestamp\":1700000001000,"
                + "\"from\":\"a@corp.example\",\"to\":[\"x@out.example\"],\"subject\":\"pay\",\"body\":\"see file\","
                + "\"attachmentsPath\":[\"C:\\\\docs\\\\pay.xlsx\"],\"nonWorkDomains\":[\"out.example\"]},\"filesInfo\":[" + file + "]}]}";
    }

    /** New format: a USB copy reported as a boundary false positive, and a justified web upload. */
    private static String newEvents(Long res, String user) {
        // Shared by both new-format events, so rule 21 with count 4 is expected once for each
        // file.
        String match = "\"classification\":{\"contentMatch\":{\"matchedRules\":[{\"labelId\":1,\"regexMatches\":[{\"ruleId\":21,\"matchCount\":4}]}]}}";
        return "{\"resourceID\":" + res + ",\"eventList\":["
                + "{\"eventType\":1,\"eventData\":{\"userDetails\":{\"userName\":\"" + user + "\"},\"policyDetails\":{\"actionTaken\":4},"
                + "\"timestamp\":1700000002000,\"deviceInfo\":{\"deviceInstancePath\":\"USB\\\\DISK_9\"},"
                + "\"sensitiveDataMatched\":[{\"metaData\":{\"location\":\"E:\\\\cards.csv\",\"fileExtensionInName\":\"csv\"}," + match + "}]}},"
                + "{\"eventType\":8,\"eventData\":{\"userDetails\":{\"userName\":\"" + user + "\"},\"policyDetails\":{\"actionTaken\":3,"
                + "\"justificationId\":1,\"customJustificationInfo\":\"audit\"},\"timestamp\":1700000003000,\"hostname\":\"share.example\","
                + "\"sensitiveDataMatched\":[{\"metaData\":{\"location\":\"C:\\\\ids.docx\"}," + match + "}]}}]}";
    }

    @Test
    public void uploadIsRefusedUntilTheAddOnIsEnabledAndForABadOrMissingIdentity() throws Exception {
        assertEquals(403, statusBeforeEnable);
        // The same upload now succeeds, and this is the only post in the test meant to store data.
        assertEquals(200, post("dlp-event-metrack-data", "computer=PC-1&domain=CORP", metrack(pc1, 1)).statusCode());
        // The refused posts use count 2, so if any of them stored data the final assertion would
        // show a 2 instead of the 1.
        assertEquals(403, post("dlp-event-metrack-data", "computer=..%2FPC-1&domain=CORP", metrack(pc1, 2)).statusCode());
        assertEquals(403, post("dlp-event-metrack-data", "computer=PC-1&domain=CORP&customerId=1%2F2", metrack(pc1, 2)).statusCode());
        assertEquals(403, post("dlp-event-metrack-data", "domain=CORP", metrack(pc1, 2)).statusCode());
        // Turning this status on for customer 1 makes a valid identity fail. It is reset at once
        // because the state is shared with the other tests.
        SoMADUtil.getInstance().setUniqueIDStatus(1L, true);
        assertEquals(403, post("dlp-event-metrack-data", "computer=PC-1&domain=CORP", metrack(pc1, 2)).statusCode());
        SoMADUtil.getInstance().setUniqueIDStatus(1L, false);
        // A failure report is only logged; an unknown computer is accepted but nothing is stored.
        assertEquals(200, post("dlp-event-metrack-data", "status=failed&computer=PC-1&domain=CORP", metrack(pc1, 2)).statusCode());
        // The body names pc1, but the query names an unknown computer, and the single stored row
        // proves the body's id is not used on its own.
        assertEquals(200, post("dlp-event-metrack-data", "computer=PC-9&domain=CORP", metrack(pc1, 2)).statusCode());
        assertEquals(List.of(pc1 + "|1|2|3|4|5|6|7|8"), rows("SELECT * FROM \"DLPEventMetrackData\" WHERE \"RESOURCE_ID\"=?", pc1));
    }

    @Test
    public void countersAreUpsertedAndContentDistributionRowsAdded() throws Exception {
        // Identifies the computer by resourceid in the query instead of by computer and domain.
        post("dlp-event-metrack-data", "resourceid=" + pc2, metrack(pc2, 10));
        post("dlp-event-metrack-data", "resourceid=" + pc2, metrack(pc2, 11));
        // One row holding 11 means the second post replaced the first for the same resource rather
        // than adding a row.
        assertEquals(List.of("11"), rows("SELECT \"IMMEDIATE_POST_COUNT\" FROM \"DLPEventMetrackData\" WHERE \"RESOURCE_ID\"=?", pc2));
        String dist = "{\"resourceID\":" + pc2 + ",\"labelIdDistribution\":[{\"labelID\":1,\"categoryIdDistribution\":"
                + "[{\"categoryID\":4,\"categoryFileCount\":9},{\"categoryID\":5,\"categoryFileCount\":1}]}]}";
        post("content-distribution-data", "computer=PC-2&domain=CORP", dist);
        post("content-distribution-data", "computer=PC-2&domain=CORP", dist);
        // Two posts with two categories each give four rows, so distribution data is appended, not
        // replaced.
        assertEquals(List.of("1|4|9", "1|5|1", "1|4|9", "1|5|1"), rows("SELECT \"LABEL_ID\", \"CATEGORY_ID\", \"CATEGORY_FILE_COUNT\" "
                + "FROM \"DataCategoryReport\" WHERE \"RESOURCE_ID\"=? ORDER BY \"CATEGORY_REPORT_ID\"", pc2));
    }

    @Test
    public void oldAndNewEventFormatsAreStoredOnlyThroughTheirOwnActions() throws Exception {
        // In every case shown, old-format bodies are stored only through the "scan" actions and
        // new-format bodies only through the "event" actions. The two swapped posts below use user
        // 'swapped', and none of the expected lists contain that user.
        post("dlp-scan-data", "computer=PC-2&domain=CORP", oldEvents(pc2, "old"));
        post("dlp-file-access-event-data", "computer=PC-2&domain=CORP", newEvents(pc2, "new"));
        post("dlp-immediate-scan-data", "computer=PC-2&domain=CORP", newEvents(pc2, "swapped"));
        post("dlp-event-data", "computer=PC-2&domain=CORP", oldEvents(pc2, "swapped"));
        String mine = " IN ('old', 'new', 'swapped')";
        // The agent's eventType is expected in BOUNDARY_TYPE. Action 3 (overrides) is expected as
        // EVENT_TYPE 2, and actions 8 and 4 (false positives) as 3. BOUNDARY_VALUE comes from the
        // hostname, the non-work domain or the device path.
        assertEquals(List.of("old|2|8|upload.example", "old|3|16|out.example", "new|3|1|USB\\DISK_9", "new|2|8|share.example"),
                rows("SELECT \"USER\", \"EVENT_TYPE\", \"BOUNDARY_TYPE\", \"BOUNDARY_VALUE\" FROM \"ResFileAudit\" WHERE \"USER\"" + mine
                        + " ORDER BY \"FILE_AUDIT_ID\""));
        String byUser = " JOIN \"ResFileAudit\" a ON a.\"FILE_AUDIT_ID\"=f.\"FILE_AUDIT_ID\" WHERE a.\"USER\"" + mine;
        // There is one row per file entry, so the old file appears twice; the new .docx entry has
        // no fileExtensionInName and is expected with "*".
        assertEquals(List.of("old|C:\\docs\\pay.xlsx|xlsx", "old|C:\\docs\\pay.xlsx|xlsx", "new|E:\\cards.csv|csv", "new|C:\\ids.docx|*"),
                rows("SELECT a.\"USER\", f.\"FILE_NAME\", f.\"FILE_EXTENSION\" FROM \"EventFiles\" f" + byUser + " ORDER BY f.\"FILE_ID\""));
        // Old format: rules only for the data-class false positive; new format: rules of the sensitive label.
        assertEquals(List.of("old|11|3|1|null", "new|21|4|1|1", "new|21|4|1|1"), rows("SELECT a.\"USER\", r.\"DATARULE_ID\", "
                + "r.\"NO_OF_OCCURRENCES\", r.\"CLASSIFICATION_TYPE\", r.\"PRIORITY\" FROM \"EventRules\" r JOIN \"EventFiles\" f "
                + "ON f.\"FILE_ID\"=r.\"FILE_ID\"" + byUser + " ORDER BY r.\"EVENT_RULE_ID\""));
        // Only the old mail event is a data-class false positive, so exactly one row with
        // OVERRIDE_TYPE 1 is expected.
        assertEquals(List.of("1"), rows("SELECT p.\"OVERRIDE_TYPE\" FROM \"ResFPDataClassification\" p JOIN \"EventRules\" r "
                + "ON r.\"EVENT_RULE_ID\"=p.\"EVENT_RULE_ID\" JOIN \"EventFiles\" f ON f.\"FILE_ID\"=r.\"FILE_ID\"" + byUser));
        // Only the new USB event is a boundary false positive.
        assertEquals(List.of("new|1"), rows("SELECT a.\"USER\", b.\"OVERRIDE_TYPE\" FROM \"ResFPCorporateBoundary\" b JOIN \"EventFiles\" f "
                + "ON f.\"FILE_ID\"=b.\"FILE_ID\"" + byUser));
        // The old format sends justificationID and the new format sends justificationId; both are
        // expected to land in the same columns.
        assertEquals(List.of("old|2|month end", "new|1|audit"), rows("SELECT a.\"USER\", o.\"JUSTICATION_ID\", o.\"OVERRIDE_COMMENT\" "
                + "FROM \"ResBusinessOverride\" o JOIN \"EventFiles\" f ON f.\"FILE_ID\"=o.\"FILE_ID\"" + byUser + " ORDER BY o.\"FILE_ID\""));
        // Only the old mail event yields an EmailDLP row, with the first recipient and attachment
        // and EVENT_TYPE 3.
        assertEquals(List.of("old|a@corp.example|x@out.example|pay|C:\\docs\\pay.xlsx|3"), rows("SELECT \"USER\", \"EMAIL_FROM\", "
                + "\"EMAIL_TO\", \"EMAIL_SUBJECT\", \"ATTACHMENTS\", \"EVENT_TYPE\" FROM \"EmailDLP\" WHERE \"USER\"" + mine));
    }

    @Test
    public void overrideAndFalsePositiveMailsGoOutOnlyWhenThePolicyAsksForThem() throws Exception {
        post("dlp-immediate-scan-data", "computer=PC-2&domain=CORP", oldEvents(pc2, "quiet"));
        post("dlp-event-data", "computer=PC-2&domain=CORP", newEvents(pc2, "quiet"));
        // Both formats are stored for PC-2 (four audit rows), yet no mail goes out because the
        // Sales policy was made with mail set to false.
        assertEquals(4, rows("SELECT * FROM \"ResFileAudit\" WHERE \"USER\"='quiet'").size());
        assertEquals(List.of(), mails());
        post("dlp-file-access-scan-data", "computer=PC-1&domain=CORP", oldEvents(pc1, "loud-old"));
        post("dlp-immediate-event-data", "computer=PC-1&domain=CORP", newEvents(pc1, "loud-new"));
        List<String> mails = mails();
        // The same two bodies for PC-1 give two overrides (the old and new uploads) and two false
        // positives (the old mail and the new USB copy), so four mails are expected.
        assertEquals(4, mails.size());
        long overrides = mails.stream().filter(m -> m.contains("Business Overrides")).count();
        long fps = mails.stream().filter(m -> m.contains("False Positives")).count();
        assertEquals(2, overrides);
        assertEquals(2, fps);
        for (String m : mails) {
            assertTrue(m, m.contains("To: dlp-admin@example.com") && m.contains("PC-1") && !m.contains("quiet"));
        }
    }

    @Test
    public void policyStatusReplacesTheResourceRowsAndPolicyDeleteRemovesThem() throws Exception {
        // String.format fills only the usbTransfer value; the JSON braces contain no % and pass
        // through unchanged.
        String status = "{\"resourceID\":" + pc1 + ",\"policyLoadedInfo\":[{\"policyID\":" + policy1 + "}],"
                + "\"policySettings\":{\"overRideIfFalsePositive\":true,\"autoClassifyBoundaryData\":false,\"blockPreviewPane\":true},"
                + "\"dlpLeakPreventRules\":{\"webUpload\":2,\"fileAccess\":10,\"usbTransfer\":%d,\"filePrint\":10,\"screenCapture\":10,\"nativeEmail\":10},"
                + "\"dlpBoundary\":{\"emailClient\":[\"Outlook\"],\"emailDomains\":[],\"externalStorageDevices\":[],\"usbPrinters\":[],"
                + "\"networkPrinters\":[{\"printerID\":5}],\"webDomains\":[{\"webDomainID\":7}],\"workApplications\":[],\"managedBrowsers\":[{\"browserID\":1}]},"
                + "\"dataGroups\":{\"classificationGroups\":[{\"category\":[{\"categoryRules\":[{\"ruleID\":11},{\"ruleID\":12}]}]}]}}";
        // Before any status report, the row comes from the policy deployment made in setup.
        assertEquals(List.of(pc1 + "|" + policy1 + "|12"), rows("SELECT \"RESOURCE_ID\", \"POLICY_ID\", \"STATUS_ID\" FROM \"ResourcePolicy\" "
                + "WHERE \"RESOURCE_ID\"=?", pc1));
        post("dlp-resource-policy-status", "computer=PC-1&domain=CORP", String.format(status, 2));
        // Only this second report, with usbTransfer 7, should remain, and there should still be a
        // single row, because a report replaces the resource's earlier rows.
        post("dlp-resource-policy-status", "computer=PC-1&domain=CORP", String.format(status, 7));
        assertEquals(List.of(pc1 + "|" + policy1 + "|6"), rows("SELECT \"RESOURCE_ID\", \"POLICY_ID\", \"STATUS_ID\" FROM \"ResourcePolicy\" "
                + "WHERE \"RESOURCE_ID\"=?", pc1));
        // The booleans true, false and true are expected to be stored as 1|0|1.
        assertEquals(List.of("1|0|1"), rows("SELECT \"AUTO_OVERRIDE\", \"AUTO_CLASSIFY\", \"PREVIEW_PANE_RESTRICTION\" FROM "
                + "\"ResDeploymentPolicySetting\" WHERE \"SETTING_RESOURCE_ID\"=?", pc1));
        // The expected 7 rather than 2 shows that the first report's leak-prevention row was
        // replaced.
        assertEquals(List.of("2|7"), rows("SELECT \"FILE_UPLOAD_ACTION\", \"USB_ACTION\" FROM \"ResLeakPrevention\" WHERE \"RESOURCE_ID\"=?", pc1));
        // Each of these lists has one entry in the report, so one row per table is expected; empty
        // lists add none.
        String[] details = {"ResCorporateEmailClient", "ResPolicyToPrinterRel", "ResPolicyToWebDomainRel", "ResPolicyToBrowserRel"};
        for (String table : details) {
            assertEquals(table, 1, rows("SELECT * FROM \"" + table + "\" WHERE \"RESOURCE_ID\"=?", pc1).size());
        }
        // The expected rule ids are taken from categoryRules inside the classification groups.
        assertEquals(List.of("11", "12"), rows("SELECT \"DATARULE_ID\" FROM \"ResPolicyToClassificationRel\" WHERE \"RESOURCE_ID\"=? ORDER BY 1",
                pc1));
        assertTrue(rows("SELECT \"EVENT_CODE\" FROM \"EventLog\"").toString(), rows("SELECT \"EVENT_CODE\" FROM \"EventLog\"").contains("40100"));

        post("dlp-resource-policy-delete", "resourceid=" + pc1, "{\"resourceID\":" + pc1 + "}");
        // After the delete, no rows remain for the resource in the policy, setting or detail
        // tables written by the status report.
        assertEquals(List.of(), rows("SELECT * FROM \"ResourcePolicy\" WHERE \"RESOURCE_ID\"=?", pc1));
        assertEquals(List.of(), rows("SELECT * FROM \"ResDeploymentPolicySetting\" WHERE \"SETTING_RESOURCE_ID\"=?", pc1));
        for (String table : new String[]{"ResLeakPrevention", "ResPolicyToClassificationRel", "ResCorporateEmailClient", "ResPolicyToBrowserRel"}) {
            assertEquals(table, List.of(), rows("SELECT * FROM \"" + table + "\" WHERE \"RESOURCE_ID\"=?", pc1));
        }
    }
}
