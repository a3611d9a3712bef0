/*
 * Drives the policy deployment endpoints over HTTP against a started example host, then checks the
 * database rows, client-data files and agent requests they produce. Helpers build computers,
 * custom groups, data groups and policy bodies. settle waits twice for the scheduler's one-shot
 * tasks and the queues to drain, because a task may queue work and a queue processor may schedule
 * more. created settles before and after posting, so pending host events never rewrite the new
 * policy's status rows. All tests share one host and database, so each uses its own group,
 * computer and domain names.
 */
package com.me.smp.dlp.api.v1.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.me.smp.examplehost.HostTestSupport.exec;
import static com.me.smp.examplehost.HostTestSupport.rows;

import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.me.dc.customgroup.core.SoMCustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.smp.dlp.api.v1.model.DlpPolicyBean;
import com.me.smp.dlp.api.v1.service.DlpAddonService;
import com.me.smp.dlp.core.util.DlpResourcePolicyUtil;
import com.me.smp.examplehost.ExampleHost;
import com.me.smp.examplehost.HostDb;
import com.me.smp.examplehost.HostTestSupport;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Policy deployment jobs of DlpPolicyDeployController over HTTP through the example host: the policy
 * lifecycle of a custom group, the custom-group picker and the summaries, and the rules they
 * rest on. Computers and custom groups come from the host's inventory glue, data groups from the module's
 * own data-group endpoint.
 */
public class PolicyDeploymentJobsTest {

    /**
     * Media type sent with any request that carries a body; GETs and DELETEs go without one.
     */
    private static final String POLICY_TYPE = "application/policyDetails.v1+json";
    private static ExampleHost host;
    /**
     * Client-data directory of customer 1, under which the agent files read by file are written.
     */
    private static Path clientData;

    @BeforeClass
    public static void start() throws Exception {
        host = HostTestSupport.startHost();
        // Read after startHost, so the path comes from the started host's metadata.
        clientData = Path.of(DCMetaDataUtil.getInstance().getClientDataDir(1L));
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    // ---- helpers -------------------------------------------------------------------------------

    static HttpResponse<String> call(String method, String path, String user, String body) throws Exception {
        // The policy media type is sent only when there is a body; a null user passes through as
        // the default login, which the helpers below treat as admin.
        return HostTestSupport.call(host, method, path, user, body == null ? null : POLICY_TYPE, body);
    }

    /** Waits for the one-shot tasks and the queues (a task may queue and a processor may schedule). */
    static void settle() throws Exception {
        // Two rounds are needed because work left by the first round's tasks or queue processors
        // is drained by the second; each wait fails the test if it times out after 20 seconds.
        for (int i = 0; i < 2; i++) {
            assertTrue(ApiFactoryProvider.getSchedulerAPI().awaitAsyncIdle(20000));
            assertTrue(DCQueueHandler.awaitIdle(20000));
        }
    }

    /** A managed Windows computer that the security add-ons manage (host table SecurityManagedResource). */
    static Long computer(String name, String domain) throws Exception {
        Long id = SoMCoreUtil.getInstance().addComputer(name, domain, 1L, 1, true);
        exec("INSERT INTO `SecurityManagedResource` (`RESOURCE_ID`) VALUES (?)", id);
        return id;
    }

    /**
     * Creates a group with the given category and creator login ID; groups made with 3L are the
     * ones reader may see, while those made with 2L report admin as creator.
     */
    static Long group(String name, int category, long createdBy, Long... members) throws Exception {
        return SoMCustomGroupCoreUtil.addCustomGroup(name, category, 1, 1L, createdBy, Arrays.asList(members));
    }

    /** A data group with one custom regex rule, made through the module's data-group endpoint. */
    static long dataGroup(String name) throws Exception {
        // Posted with no user, so as admin. The single rule asks for two occurrences of a 16-digit
        // number, and its name is the group name plus " number", which the summaries later show as
        // ruleName.
        HttpResponse<String> r = HostTestSupport.call(host, "POST", "/api/dlp/data-classification/data-group/data-group-details", null,
                "application/dataGroupDetail.v1+json", "{\"dataGroupDetail\":{\"dataGroupName\":\"" + name + "\",\"dataRuleSummaryBeanList\":"
                + "[{\"dataRuleName\":\"" + name + " number\",\"noOfOccurrence\":2,\"subRuleTypeId\":1,"
                + "\"regexSubRuleBean\":{\"regexValueList\":[\"\\\\d{16}\"],\"dictionaryWordList\":[]}}]}}");
        assertEquals(r.body(), 200, r.statusCode());
        // The returned ID is what the policy bodies pass in classificationIDs.
        return new JSONObject(r.body()).getJSONObject("dataGroupDetail").getLong("dataGroupId");
    }

    /** A policy body: uploads only to the web domains (Edge managed), mails only to corp.example. */
    static JSONObject policy(Long cg, String name, Object dataGroup, int actionType, String... webDomains) {
        // All fields are fixed apart from group, name, data group, actionType and web domains; the
        // six action values come back from LeakPrevention in column order (screen capture, email,
        // file access, upload, USB, print) as 2|6|8|6|2|8.
        JSONObject p = new JSONObject().put("resourceID", cg).put("name", name).put("classificationIDs", new JSONArray().put(dataGroup))
                .put("autoOverride", false).put("autoClassify", true).put("mailNotify", true).put("previewPaneRestriction", true)
                .put("guestBrowserRestriction", false).put("incognitoBrowserRestriction", true).put("clipboardRestriction", false)
                .put("passwordFileRestriction", false).put("emailClient", "outlook")
                .put("emailDomains", new JSONArray().put(new JSONObject().put("emailDomainVal", "corp.example")))
                .put("browsers", new JSONArray().put(1)).put("watermarkText", "CONFIDENTIAL").put("watermarkEnabled", true)
                .put("screenCaptureAction", 2).put("emailAction", 6).put("fileAccessAction", 8).put("fileUploadAction", 6)
                .put("usbTransferAction", 2).put("printAction", 8).put("actionType", actionType);
        // Calling with no domains yields an empty webDomains array, which the refusal test uses to
        // make the upload action disagree with the boundary lists.
        JSONArray domains = new JSONArray();
        for (String d : webDomains) {
            domains.put(new JSONObject().put("webdomainVal", d));
        }
        return p.put("webDomains", domains);
    }

    static HttpResponse<String> post(JSONObject policy, String user) throws Exception {
        // Wraps the body under a policy key, the shape both POST and PUT expect.
        return call("POST", "/api/dlp/deployment/policies", user, new JSONObject().put("policy", policy).toString());
    }

    /**
     * Posts the policy as admin, waits for what it sets off, and returns the stored bean. The host's
     * computer events are handled first, so none of them rewrites the new policy's status rows.
     */
    static JSONObject created(JSONObject policy) throws Exception {
        settle();
        HttpResponse<String> r = post(policy, null);
        assertEquals(r.body(), 200, r.statusCode());
        settle();
        // Returns the stored bean, whose IDs and modifiedTime the tests match against rows and
        // files.
        return new JSONObject(r.body()).getJSONObject("policy");
    }

    static String file(String relative) throws Exception {
        Path p = clientData.resolve(relative);
        // A missing file reads as null, which is how the removal of agent files is asserted.
        return Files.exists(p) ? Files.readString(p) : null;
    }

    static String error(HttpResponse<String> r) {
        // Formats the status code plus error_code, for example "500 INTERNAL_ERROR"; it throws if
        // the body lacks that key.
        return r.statusCode() + " " + new JSONObject(r.body()).getString("error_code");
    }

    static List<String> names(HttpResponse<String> r) {
        assertEquals(r.body(), 200, r.statusCode());
        JSONArray groups = new JSONObject(r.body()).getJSONArray("customgroups");
        // Maps each picker entry to its name in the order the endpoint returns them, so the sort
        // and paging checks can compare lists directly.
        return groups.toList().stream().map(g -> (String) ((java.util.Map) g).get("customGroupName")).collect(Collectors.toList());
    }

    // ---- policy lifecycle --------------------------------------------------------------------------

    @Test
    public void policyLifecycleOfACustomGroupWithTwoComputers() throws Exception {
        // Two computers in one group show that status rows and the agent request cover every
        // member.
        Long pc1 = computer("FIN-1", "FINDOM");
        Long pc2 = computer("FIN-2", "FINDOM");
        Long cg = group("Finance", 1, 2L, pc1, pc2);
        long dg = dataGroup("Cards");
        // Posted with actionType 2 and a single web domain; the IDs read here key every row and
        // file check that follows.
        JSONObject p = created(policy(cg, "Finance", dg, 2, "share.corp.example"));
        long policyId = p.getLong("policyID");
        long boundary = p.getLong("boundaryID");
        long prevention = p.getLong("leakPreventionID");
        // modifiedTime also serves as the version: it must equal APPLIED_TIME in ResourcePolicy
        // and the version field in the policy file.
        long created = p.getLong("modifiedTime");

        // rows: policy, its details, boundary lists, leak prevention, the collection of config 2030 for the group
        assertEquals(List.of("Default_DlpPolicy_CustomGroup_" + cg + "|DataLossPrevention|2"),
                rows("SELECT `POLICY_NAME`, `POLICY_TYPE`, `STATUS` FROM `Policy` WHERE `POLICY_ID` = ?", policyId));
        // The trailing 1|1 are MAIL_NOTIFY and AUTO_CLASSIFY, stored from the body's true values.
        assertEquals(List.of(boundary + "|" + prevention + "|1|1"), rows("SELECT `BOUNDARY_ID`, `PREVENTION_ID`, `MAIL_NOTIFY`, `AUTO_CLASSIFY`"
                + " FROM `DLPPolicyDetails` WHERE `DLP_POLICY_ID` = ?", policyId));
        assertEquals(List.of(String.valueOf(dg)), rows("SELECT `DATAGROUP_ID` FROM `DLPPolicyToClassificationRel` WHERE `DLP_POLICY_ID` = ?", policyId));
        assertEquals(List.of("outlook|CONFIDENTIAL"), rows("SELECT `CORPORATE_EMAIL`, `WATERMARK_TEXT` FROM `CorporateBoundary` WHERE `BOUNDARY_ID` = ?", boundary));
        String webDomainsOfBoundary = "SELECT w.`WEB_DOMAIN_VAL` FROM `WebDomainsToBoundaryRel` r JOIN `DLPWebDomains` w"
                + " ON w.`WEB_DOMAIN_ID` = r.`DLP_WEB_DOMAIN_ID` WHERE r.`BOUNDARY_ID` = ? ORDER BY 1";
        // Holds only the one domain from the body; the PUT below adds a second and reuses this
        // query.
        assertEquals(List.of("share.corp.example"), rows(webDomainsOfBoundary, boundary));
        assertEquals(List.of("2|6|8|6|2|8"), rows("SELECT `SCREEN_CAPTURE_ACTION`, `EMAIL_ACTION`, `FILE_ACCESS_ACTION`, `FILE_UPLOAD_ACTION`,"
                + " `USB_ACTION`, `PRINT_ACTION` FROM `LeakPrevention` WHERE `PREVENTION_ID` = ?", prevention));
        List<String> collection = rows("SELECT c.`COLLECTION_ID`, c.`COLLECTION_NAME`, d.`CONFIG_ID` FROM `Collection` c"
                + " JOIN `FilterToCollection` fc ON fc.`COLLECTION_ID` = c.`COLLECTION_ID` JOIN `FilterToCustomGroupRel` f ON f.`FILTER_ID` = fc.`FILTER_ID`"
                + " JOIN `CfgDataToCollection` cd ON cd.`COLLECTION_ID` = c.`COLLECTION_ID` JOIN `ConfigData` d ON d.`CONFIG_DATA_ID` = cd.`CONFIG_DATA_ID`"
                + " JOIN `CFGDataToPolicy` cp ON cp.`CONFIG_DATA_ID` = d.`CONFIG_DATA_ID` WHERE f.`GROUP_RESOURCE_ID` = ? AND cp.`POLICY_ID` = ?", cg, policyId);
        // Exactly one collection joins back to both the group's filter and this policy.
        assertEquals(1, collection.size());
        // The collection ID is taken from the first column and reused for the collection file
        // paths and the delete check.
        String colln = collection.get(0).split("\\|")[0];
        assertEquals(colln + "|DlpConfig_Finance|2030", collection.get(0));
        // ResourcePolicy: "waiting for agent" (12) for both computers, written by DlpPolicyStatusUpdator
        String statusRows = "SELECT `RESOURCE_ID`, `STATUS_ID`, `APPLIED_TIME` FROM `ResourcePolicy` WHERE `POLICY_ID` = ? ORDER BY 1";
        // Both rows carry the policy's modifiedTime as APPLIED_TIME.
        assertEquals(List.of(pc1 + "|12|" + created, pc2 + "|12|" + created), rows(statusRows, policyId));
        // the policy listener chain logs the creation; the first policy's time is kept per customer
        String events = "SELECT `EVENT_CODE` FROM `EventLog` WHERE `REMARKS` LIKE '% Finance' ORDER BY `EVENT_ID`";
        assertEquals(List.of("40000"), rows(events));
        // Only the presence of the parameter is checked, not the stored time.
        assertFalse(rows("SELECT 1 FROM `CustomerParams` WHERE `PARAM_NAME` = '_dlp_fistPolicyCreationTime'").isEmpty());

        // files for agents: boundary (boundary listener chain), leak prevention, policy, collection meta, computer-dlp.xml
        assertTrue(file("dlp-resources/dlp-corpboundary/" + boundary + ".json").contains("\"webDomainName\":\"share.corp.example\""));
        assertTrue(file("dlp-resources/dlp-leakprevention/" + prevention + ".json").contains("\"nativeEmail\":6"));
        JSONObject policyJson = new JSONObject(file("dlp-resources/dlp-policy/" + policyId + ".json"));
        // Because the version is the modifiedTime, the PUT below must rewrite this file with its
        // new time.
        assertEquals(created, policyJson.getLong("version"));
        assertEquals(boundary + ".json", policyJson.getJSONObject("corporateBoundaryData").getJSONObject("corporateBoundary").getString("fileName"));
        assertEquals(policyId, new JSONObject(file("collections/" + colln + "/dlp-config.json")).getJSONArray("policy").getJSONObject(0).getLong("policyID"));
        assertTrue(file("collections/" + colln + "/dlp-config.xml").contains("POLICY_ID=\"" + policyId + "\""));
        String computerMeta = file("domain-data/FINDOM/computer-dlp.xml");
        // Group membership appears in its domain's metadata file; after DELETE the group must
        // vanish from that file.
        assertTrue(computerMeta.contains("GROUP_RESOURCE_ID=\"" + cg + "\" MEMBER_RESOURCE_ID=\"" + pc2 + "\""));
        // immediate deployment (actionType 2): the agent on-demand request names both computers
        try (Stream<Path> requests = Files.list(HostDb.serverHome().resolve("agent-requests"))) {
            // Scans agent-requests for DLPApplyPolicyTask files; the resources array parses to
            // integers, so the Long IDs are compared through intValue.
            assertTrue(requests.filter(f -> f.getFileName().toString().startsWith("DLPApplyPolicyTask")).map(f -> {
                try {
                    return new JSONObject(Files.readString(f)).getJSONArray("resources").toList();
                } catch (Exception e) {
                    // Checked exceptions cannot leave the lambda, so they are rethrown unchecked
                    // to fail the test.
                    throw new IllegalStateException(e);
                }
            }).anyMatch(r -> r.containsAll(List.of(pc1.intValue(), pc2.intValue()))));
        }

        // GET reads it back
        HttpResponse<String> got = call("GET", "/api/dlp/deployment/policies/" + cg, null, null);
        assertEquals(got.body(), 200, got.statusCode());
        JSONObject read = new JSONObject(got.body()).getJSONObject("policy");
        assertEquals(policyId, read.getLong("policyID"));
        // Joins several fields into one string so that a mismatch shows all of them at once;
        // cgCategory comes from the group, not from the body.
        assertEquals("Finance|1|[" + dg + "]|6|share.corp.example|corp.example|[1]", read.getString("name") + "|" + read.getInt("cgCategory") + "|"
                + read.getJSONArray("classificationIDs") + "|" + read.getLong("fileUploadAction") + "|"
                + read.getJSONArray("webDomains").getJSONObject(0).getString("webdomainVal") + "|"
                + read.getJSONArray("emailDomains").getJSONObject(0).getString("emailDomainVal") + "|" + read.getJSONArray("browsers"));

        // PUT: a second web domain; a pending false positive on it (reported by FIN-1) is tuned by the policy listener
        exec("INSERT INTO `ResFileAudit` (`FILE_AUDIT_ID`, `RESOURCE_ID`, `EVENT_TYPE`, `EVENT_TIME`, `BOUNDARY_TYPE`, `BOUNDARY_VALUE`)"
                + " VALUES (9001, ?, 1, 1, 8, 'new.corp.example')", pc1);
        exec("INSERT INTO `EventFiles` (`FILE_ID`, `FILE_AUDIT_ID`, `FILE_NAME`) VALUES (9002, 9001, 'plan.xlsx')");
        exec("INSERT INTO `ResFPCorporateBoundary` (`FILE_ID`, `OVERRIDE_TYPE`, `LAST_UPDATED_TIME`, `HANDLED_BY`) VALUES (9002, 1, 1, 1)");
        // The PUT switches actionType to 1 and must carry the stored policyID.
        JSONObject change = policy(cg, "Finance", dg, 1, "share.corp.example", "new.corp.example").put("policyID", policyId);
        HttpResponse<String> put = call("PUT", "/api/dlp/deployment/policies/" + cg, null, new JSONObject().put("policy", change).toString());
        assertEquals(put.body(), 200, put.statusCode());
        // The new modifiedTime replaces the creation time in the status rows and in both JSON
        // files.
        long modified = new JSONObject(put.body()).getJSONObject("policy").getLong("modifiedTime");
        settle();
        // Ordered by value, so the new domain comes first.
        assertEquals(List.of("new.corp.example", "share.corp.example"), rows(webDomainsOfBoundary, boundary));
        assertEquals(List.of(pc1 + "|12|" + modified, pc2 + "|12|" + modified), rows(statusRows, policyId));
        // The override row moves from 1|1 to 6|2 once the listener has handled it.
        assertEquals(List.of("6|2"), rows("SELECT `OVERRIDE_TYPE`, `HANDLED_BY` FROM `ResFPCorporateBoundary` WHERE `FILE_ID` = 9002"));
        // Policy STATUS reads 1 after the actionType 1 PUT, against 2 after the actionType 2
        // creation.
        assertEquals(List.of("1"), rows("SELECT `STATUS` FROM `Policy` WHERE `POLICY_ID` = ?", policyId));
        // One more event code is logged per change, listed in event ID order.
        assertEquals(List.of("40000", "40002"), rows(events));
        assertTrue(file("dlp-resources/dlp-corpboundary/" + boundary + ".json").contains("new.corp.example"));
        assertEquals(modified, new JSONObject(file("dlp-resources/dlp-policy/" + policyId + ".json")).getLong("version"));
        assertEquals(modified, new JSONObject(file("collections/" + colln + "/dlp-config.json")).getJSONArray("policy").getJSONObject(0).getLong("version"));

        // DELETE removes the policy with its boundary, prevention, collection, status rows and files
        assertEquals(204, call("DELETE", "/api/dlp/deployment/policies/" + cg, null, null).statusCode());
        settle();
        // Six counts in one row, all zero: policy, details, boundary, prevention, collection and
        // status rows are all gone.
        assertEquals(List.of("0|0|0|0|0|0"), rows("SELECT (SELECT COUNT(*) FROM `Policy` WHERE `POLICY_ID` = ?),"
                + " (SELECT COUNT(*) FROM `DLPPolicyDetails` WHERE `DLP_POLICY_ID` = ?), (SELECT COUNT(*) FROM `CorporateBoundary` WHERE `BOUNDARY_ID` = ?),"
                + " (SELECT COUNT(*) FROM `LeakPrevention` WHERE `PREVENTION_ID` = ?), (SELECT COUNT(*) FROM `Collection` WHERE `COLLECTION_ID` = ?),"
                + " (SELECT COUNT(*) FROM `ResourcePolicy` WHERE `POLICY_ID` = ?)", policyId, policyId, boundary, prevention, Long.valueOf(colln), policyId));
        assertEquals(List.of("40000", "40002", "40004"), rows(events));
        assertEquals(null, file("dlp-resources/dlp-corpboundary/" + boundary + ".json"));
        assertEquals(null, file("dlp-resources/dlp-leakprevention/" + prevention + ".json"));
        assertEquals(null, file("dlp-resources/dlp-policy/" + policyId + ".json"));
        assertEquals(null, file("collections/" + colln + "/dlp-config.json"));
        // The domain file remains but no longer lists this group.
        assertFalse(file("domain-data/FINDOM/computer-dlp.xml").contains("GROUP_RESOURCE_ID=\"" + cg + "\""));
        // A second DELETE and a GET of the deleted policy both fail with 500 INTERNAL_ERROR rather
        // than 404.
        assertEquals("500 INTERNAL_ERROR", error(call("DELETE", "/api/dlp/deployment/policies/" + cg, null, null)));
        assertEquals("500 INTERNAL_ERROR", error(call("GET", "/api/dlp/deployment/policies/" + cg, null, null)));
    }

    @Test
    public void onePolicyPerGroupAndNothingLeftWhenTheRequestIsRefused() throws Exception {
        Long cg = group("Operations", 1, 2L, computer("OPS-1", "OPSDOM"));
        Long other = group("Operations 2", 1, 2L, computer("OPS-2", "OPSDOM"));
        long dg = dataGroup("Ops data");
        // The group's first policy succeeds; every refused request below is checked against the
        // counts taken right after it.
        created(policy(cg, "Operations", dg, 1, "ops.corp.example"));
        String counts = "SELECT (SELECT COUNT(*) FROM `Policy`), (SELECT COUNT(*) FROM `CorporateBoundary`), (SELECT COUNT(*) FROM `LeakPrevention`),"
                + " (SELECT COUNT(*) FROM `Collection`)";
        List<String> before = rows(counts);
        // Boundary files are counted as well, so a refused request that wrote a file before
        // failing would show up.
        long boundaryFiles;
        try (Stream<Path> s = Files.list(clientData.resolve("dlp-resources/dlp-corpboundary"))) {
            boundaryFiles = s.count();
        }

        // a second policy for the same group
        HttpResponse<String> second = post(policy(cg, "Operations", dg, 1, "ops.corp.example"), null);
        // Only one policy is allowed per group: the duplicate is refused with 500 and a message
        // about the existing mapping.
        assertEquals("500 INTERNAL_ERROR", error(second));
        assertTrue(second.body().contains("already mapped"));
        // a missing @NotNull field is refused before anything is looked up
        JSONObject incomplete = policy(other, "Operations 2", dg, 1, "ops.corp.example");
        incomplete.remove("printAction");
        HttpResponse<String> invalid = post(incomplete, null);
        // The validation failure returns 400 INVALID_DATA and names the missing field in the body.
        assertEquals("400 INVALID_DATA", error(invalid));
        assertTrue(invalid.body().contains("printAction"));
        // leak-prevention actions that disagree with the boundary lists (upload within boundary, no web domain)
        assertEquals("400 INVALID_ARGUMENT", error(post(policy(other, "Operations 2", dg, 1), null)));
        // the policy insert fails (unknown data group) after the boundary and prevention were made: both are rolled back
        assertEquals("500 INTERNAL_SERVER_ERROR", error(post(policy(other, "Operations 2", 987654321L, 1, "ops.corp.example"), null)));
        // a PUT must name the group's own policy
        JSONObject foreign = policy(other, "Operations 2", dg, 1, "ops.corp.example").put("policyID", Long.valueOf(rows("SELECT MAX(`POLICY_ID`) FROM `Policy`").get(0)));
        // MAX returns an existing policy, and since other has no policy yet, that policy cannot be
        // other's, so the PUT is refused.
        assertEquals("500 INTERNAL_ERROR", error(call("PUT", "/api/dlp/deployment/policies/" + other, null, new JSONObject().put("policy", foreign).toString())));
        settle();
        // The refused requests left no rows behind: the counts match the snapshot taken after the
        // first policy.
        assertEquals(before, rows(counts));
        assertEquals(List.of(), rows("SELECT 1 FROM `CorporateBoundary` WHERE `BOUNDARY_NAME` = ?", "Default_DlpCorpBoundary_" + other));
        // Exactly one event is logged for Operations 2 across all the refused attempts.
        assertEquals(List.of("40001"), rows("SELECT `EVENT_CODE` FROM `EventLog` WHERE `REMARKS` LIKE '% Operations 2'"));
        try (Stream<Path> s = Files.list(clientData.resolve("dlp-resources/dlp-corpboundary"))) {
            assertEquals(boundaryFiles, s.count());
        }

        // the optional flags may be left out: they are stored as off
        JSONObject bare = policy(other, "Operations 2", dg, 1, "ops.corp.example");
        bare.remove("mailNotify");
        bare.remove("previewPaneRestriction");
        long bareId = created(bare).getLong("policyID");
        // The left-out flags come back as 0|0.
        assertEquals(List.of("0|0"), rows("SELECT `MAIL_NOTIFY`, `PREVIEW_PANE_RESTRICTION` FROM `DLPPolicyDetails` WHERE `DLP_POLICY_ID` = ?", bareId));
    }

    @Test
    public void aLoginMayNotReachGroupsOutOfItsScope() throws Exception {
        Long pc = computer("VAULT-1", "VDOM");
        Long cg = group("Vault", 1, 2L, pc);
        long dg = dataGroup("Vault data");
        JSONObject p = created(policy(cg, "Vault", dg, 1, "vault.corp.example"));
        Long readerPc = computer("LAB-1", "VDOM");
        // The Lab group is created by login 3, so reader has exactly one computer in scope.
        group("Lab", 1, 3L, readerPc);

        // reader (DLP_Read only, scope: the groups it created) is refused the admin's group on every endpoint
        assertEquals("401 UAC_UNAUTHORIZED", error(call("GET", "/api/dlp/deployment/policies/" + cg, "reader", null)));
        assertEquals("401 UAC_UNAUTHORIZED", error(post(policy(cg, "Vault", dg, 1, "vault.corp.example"), "reader")));
        assertEquals("401 UAC_UNAUTHORIZED", error(call("PUT", "/api/dlp/deployment/policies/" + cg, "reader",
                new JSONObject().put("policy", policy(cg, "Vault", dg, 1, "x.corp.example").put("policyID", p.getLong("policyID"))).toString())));
        assertEquals("401 UAC_UNAUTHORIZED", error(call("DELETE", "/api/dlp/deployment/policies/" + cg, "reader", null)));
        assertEquals("401 UAC_UNAUTHORIZED", error(call("GET", "/api/dlp/deployment/summaries/" + cg, "reader", null)));
        // a computer outside the reader's groups: the controller turns the refusal into INTERNAL_ERROR
        assertEquals("500 INTERNAL_ERROR", error(call("GET", "/api/dlp/deployment/resource-summaries?resourceId=" + pc, "reader", null)));
        // The same call for a computer in reader's own group succeeds.
        assertEquals(200, call("GET", "/api/dlp/deployment/resource-summaries?resourceId=" + readerPc, "reader", null).statusCode());
        // an id that names no custom group
        assertEquals("400 INVALID_DATA", error(call("GET", "/api/dlp/deployment/policies/" + readerPc, null, null)));
        // nothing changed for the admin
        assertEquals(200, call("GET", "/api/dlp/deployment/policies/" + cg, null, null).statusCode());
        // The admin's policy still owns its boundary after all the refused requests.
        assertEquals(List.of(String.valueOf(p.getLong("policyID"))), rows("SELECT `POLICY_ID` FROM `DLPPolicyDetails` d JOIN `Policy` q"
                + " ON q.`POLICY_ID` = d.`DLP_POLICY_ID` WHERE d.`BOUNDARY_ID` = ?", p.getLong("boundaryID")));
    }

    // ---- custom-group picker ----------------------------------------------------------------------

    @Test
    public void customGroupPickerPagesFiltersAndScopes() throws Exception {
        Long pc = computer("PICK-1", "PDOM");
        group("Pick Alpha", 1, 2L, pc);
        Long beta = group("Pick Beta", 2, 2L, pc);
        // Groups created by login 3 are the only ones reader may list.
        group("Pick Delta", 5, 3L, pc);
        group("Pick Gamma", 10, 3L, pc);
        group("Pick Epsilon", 3, 2L, pc);
        // Beta gets a policy so the fetchCG=2 filter has one group to leave out.
        created(policy(beta, "Pick Beta", dataGroup("Pick data"), 1, "pick.corp.example"));
        String picker = "/api/dlp/deployment/customgroups?searchStr=";

        // categories 1, 2, 5 (and 10, 11 for All_Managed_Computer) sorted by name; category 3 never
        assertEquals(List.of("Pick Alpha", "Pick Beta", "Pick Delta", "Pick Gamma"), names(call("GET", picker + "pick", null, null)));
        // startIndex is zero-based: skipping one and taking two from the sorted four yields Beta
        // and Delta.
        assertEquals(List.of("Pick Beta", "Pick Delta"), names(call("GET", picker + "pick&startIndex=1&limit=2", null, null)));
        // The search is case-insensitive and matches inside the name, so the encoded "CK B"
        // matches only Pick Beta.
        assertEquals(List.of("Pick Beta"), names(call("GET", picker + "CK%20B", null, null)));
        // fetchCG=2 leaves out the groups that already have a DLP policy
        assertEquals(List.of("Pick Alpha", "Pick Delta", "Pick Gamma"), names(call("GET", picker + "pick&fetchCG=2", null, null)));
        // Paging applies after the filter: index 1 of Alpha, Delta, Gamma starts at Delta.
        assertEquals(List.of("Pick Delta", "Pick Gamma"), names(call("GET", picker + "pick&fetchCG=2&startIndex=1", null, null)));
        // reader: only its own groups, and not category 10
        assertEquals(List.of("Pick Delta"), names(call("GET", picker + "pick", "reader", null)));
        // Takes the first group by name, as admin, with limit 1.
        JSONObject first = new JSONObject(call("GET", picker + "pick&limit=1", null, null).body()).getJSONArray("customgroups").getJSONObject(0);
        assertTrue(first.getBoolean("isTargetComputable"));
    }

    // ---- summaries --------------------------------------------------------------------------------

    @Test
    public void summariesOfAGroupAndOfOneComputerAfterTheAgentReports() throws Exception {
        Long pc1 = computer("SUM-1", "SUMDOM");
        Long pc2 = computer("SUM-2", "SUMDOM");
        // The contact, IP and branch rows exist for SUM-1 only and supply its logged-on user, IP
        // address and remote office in the resource summary.
        exec("INSERT INTO `AgentContact` (`RESOURCE_ID`, `LOGGED_ON_USERS`, `LAST_BOOTUP_TIME`) VALUES (?, 'alice', 1700000000000)", pc1);
        exec("INSERT INTO `ResourceMACIP` (`RESOURCE_ID`, `IP_ADDRESS`) VALUES (?, '10.0.0.21')", pc1);
        exec("INSERT INTO `BranchOfficeDetails` (`BRANCH_OFFICE_ID`, `BRANCH_OFFICE_NAME`, `CUSTOMER_ID`) VALUES (77, 'Head Office', 1)");
        exec("INSERT INTO `BranchMemberResourceRel` (`BRANCH_OFFICE_ID`, `RESOURCE_ID`) VALUES (77, ?)", pc1);
        Long cg = group("Summary", 1, 2L, pc1, pc2);
        long dg = dataGroup("Sum data");
        JSONObject p = created(policy(cg, "Summary", dg, 1, "sum.corp.example"));
        long policyId = p.getLong("policyID");

        JSONObject before = new JSONObject(call("GET", "/api/dlp/deployment/summaries/" + cg, null, null).body()).getJSONObject("summary");
        // Before any agent report, progress is 0 across 2 computers, and creator login 2 shows as
        // admin.
        assertEquals("Summary|2|0|admin", before.getString("customGroupName") + "|" + before.getInt("computers") + "|"
                + before.getInt("deploymentProgress") + "|" + before.getString("cgCreatedBy"));

        // SUM-1's agent loads the policy from the files the server wrote and reports it (queue dlp-policy-data)
        new DlpAddonService().enableAddon("EndpointDLP", 1);
        JSONObject policyFile = new JSONObject(file("dlp-resources/dlp-policy/" + policyId + ".json"));
        // The report is assembled from the very files the server wrote, so its contents match the
        // stored policy.
        JSONObject report = new JSONObject().put("resourceID", pc1).put("policyLoadedInfo", new JSONArray().put(new JSONObject().put("policyID", policyId)))
                .put("policySettings", policyFile.getJSONObject("policySettings"))
                .put("dlpLeakPreventRules", new JSONObject(file("dlp-resources/dlp-leakprevention/" + p.getLong("leakPreventionID") + ".json")))
                .put("dlpBoundary", new JSONObject(file("dlp-resources/dlp-corpboundary/" + p.getLong("boundaryID") + ".json")))
                .put("dataGroups", new JSONObject(file("dlp-resources/dlp-datagroup/" + dg + ".json")));
        // Only SUM-1 reports, so exactly one of the two computers has applied the policy.
        assertEquals(200, HostTestSupport.call(host, "POST", "/dlp/agentdata?actionToCall=dlp-resource-policy-status&resourceid=" + pc1, null,
                "application/json", report.toString()).statusCode());
        settle();

        HttpResponse<String> summary = call("GET", "/api/dlp/deployment/summaries/" + cg, null, null);
        assertEquals(summary.body(), 200, summary.statusCode());
        JSONObject s = new JSONObject(summary.body()).getJSONObject("summary");
        // One report out of two computers gives deploymentProgress 50; the category and rule names
        // come from the data group's single rule.
        assertEquals("2|50|true|true|6|[\"sum.corp.example\"]|[\"corp.example\"]|[\"Microsoft Edge\"]|CONFIDENTIAL|Custom Rules|Sum data number",
                s.getInt("computers") + "|" + s.getInt("deploymentProgress") + "|" + s.getBoolean("autoClassify") + "|" + s.getBoolean("mailNotify")
                + "|" + s.getLong("fileUploadAction") + "|" + s.getJSONArray("webDomains") + "|" + s.getJSONArray("emailDomains")
                + "|" + s.getJSONArray("webBrowsers") + "|" + s.getString("watermarkText")
                + "|" + s.getJSONArray("categoryRules").getJSONObject(0).getString("categoryName")
                + "|" + s.getJSONArray("categoryRules").getJSONObject(0).getJSONArray("ruleList").getJSONObject(0).getString("ruleName"));

        HttpResponse<String> resource = call("GET", "/api/dlp/deployment/resource-summaries?resourceId=" + pc1, null, null);
        assertEquals(resource.body(), 200, resource.statusCode());
        JSONObject r = new JSONObject(resource.body()).getJSONObject("resourceSummary");
        assertEquals("SUM-1|SUMDOM|10.0.0.21|Head Office|alice|1|true|true|6|2|[\"sum.corp.example\"]|[\"outlook\"]|[\"Microsoft Edge\"]|Sum data number",
                r.getString("computerName") + "|" + r.getString("domain") + "|" + r.getString("ipAddress") + "|" + r.getString("remoteOffice")
                + "|" + r.getString("loggedOnUser") + "|" + r.getInt("customGroupCount") + "|" + r.getBoolean("autoClassify")
                + "|" + r.getBoolean("mailNotify") + "|" + r.getLong("emailAction") + "|" + r.getLong("usbTransferAction")
                + "|" + r.getJSONArray("webDomains") + "|" + r.getJSONArray("emailClients") + "|" + r.getJSONArray("webBrowsers")
                + "|" + r.getJSONArray("categoryRules").getJSONObject(0).getJSONArray("ruleList").getJSONObject(0).getString("ruleName"));
        // The deployed time comes from processing the report, so it is later than the policy's
        // modifiedTime.
        assertTrue(r.getLong("policyLastDeployedTime") > p.getLong("modifiedTime"));
        // SUM-2 has reported nothing: no applied policy details
        JSONObject r2 = new JSONObject(call("GET", "/api/dlp/deployment/resource-summaries?resourceId=" + pc2, null, null).body()).getJSONObject("resourceSummary");
        // With no report, the lists are empty rather than missing.
        assertEquals("[]|[]", r2.getJSONArray("webDomains") + "|" + r2.getJSONArray("categoryRules"));
        // a group without a DLP policy has no summary
        assertEquals("500 INTERNAL_ERROR", error(call("GET", "/api/dlp/deployment/summaries/" + group("No policy", 1, 2L, pc2), null, null)));
    }

    // ---- the status updater -----------------------------------------------------------------------

    @Test
    public void statusUpdaterSkipsRowsNewerThanTheAppliedTime() throws Exception {
        Long pc1 = computer("ST-1", "STDOM");
        Long pc2 = computer("ST-2", "STDOM");
        Long cg = group("Status", 1, 2L, pc1, pc2);
        JSONObject p = created(policy(cg, "Status", dataGroup("Status data"), 1, "st.corp.example"));
        long policyId = p.getLong("policyID");
        // t is the creation time that both status rows were first written with.
        long t = p.getLong("modifiedTime");
        // ST-1's agent reported success after the policy was stored
        exec("UPDATE `ResourcePolicy` SET `STATUS_ID` = 6, `APPLIED_TIME` = ? WHERE `RESOURCE_ID` = ? AND `POLICY_ID` = ?", t + 10000, pc1, policyId);

        // A bean holding only the policy ID, group ID and category is enough to drive the update
        // for the group's members.
        DlpPolicyBean bean = new DlpPolicyBean();
        bean.setPolicyID(policyId);
        bean.setResourceID(cg);
        bean.setCgCategory(1);
        // Requests status 12 at t + 5000 with the remark "again". ST-1's row at t + 10000 is newer
        // and is left alone, while ST-2's row at t is older and gets rewritten.
        new DlpResourcePolicyUtil().invokeResourcePolicyUpdate(bean, 1L, 12, t + 5000, "again");
        settle();
        // The CASE yields "again" or null, and the "|null" tail is stripped, so ST-1 compares as
        // id|6|t+10000 while ST-2 carries the remark.
        assertEquals(List.of(pc1 + "|6|" + (t + 10000), pc2 + "|12|" + (t + 5000) + "|again").toString(),
                rows("SELECT `RESOURCE_ID`, `STATUS_ID`, `APPLIED_TIME`, CASE WHEN `REMARKS` = 'again' THEN 'again' END FROM `ResourcePolicy`"
                        + " WHERE `POLICY_ID` = ? ORDER BY 1", policyId).stream().map(s -> s.replace("|null", "")).collect(Collectors.toList()).toString());
    }
}
