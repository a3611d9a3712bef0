package com.me.smp.dlp.api.v1.controller;

import static com.me.smp.examplehost.HostTestSupport.assertError;
import static com.me.smp.examplehost.HostTestSupport.call;
import static com.me.smp.examplehost.HostTestSupport.exec;
import static com.me.smp.examplehost.HostTestSupport.ok;
import static com.me.smp.examplehost.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.me.dc.customgroup.core.SoMCustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.smp.dlp.core.util.EventReportUtil;
import com.me.smp.examplehost.ExampleHost;
import com.me.smp.examplehost.HostDb;
import com.me.smp.examplehost.HostTestSupport;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * False-positive tuning jobs (boundaries, rules, helpers) over HTTP through the example host. The
 * group "Sales" gets a DLP policy through the policy API, its computer reports false positives
 * through the module's event writer (EventReportUtil), and the tuning calls change them.
 */
public class FalsePositiveJobsTest {

    private static final String CB = "application/corpBoundaryFPDetail.v1+json";
    private static final String DC = "application/dataClassificationFPDetail.v1+json";
    private static ExampleHost host;
    private static long pc;
    private static long sales;
    private static long unprotected;
    private static long dataGroup;
    private static long projectCode;
    private static long invoiceId;

    @BeforeClass
    public static void start() throws Exception {
        host = HostTestSupport.startHost();
        // The same computer sits in both groups; only "Sales" gets a policy, so "Unprotected"
        // serves for the no-policy refusals.
        pc = SoMCoreUtil.getInstance().addComputer("pc1", "corp", 1L, 1, true);
        sales = SoMCustomGroupCoreUtil.addCustomGroup("Sales", 1, 1, 1L, 2L, List.of(pc));
        unprotected = SoMCustomGroupCoreUtil.addCustomGroup("Unprotected", 1, 1, 1L, 2L, List.of(pc));
        // Predefined rules as the definitions sync would load them: 101 tuned, 102 removed, 103 reported, 104 counted.
        exec("INSERT INTO \"DataCategory\" VALUES (10, 'Financial', NULL)");
        String[] names = {"Credit Card Number", "IBAN", "SWIFT Code", "Passport Number"};
        // Rule ids run 101 to 104, while the relation and regex ids run 1 to 4.
        for (int i = 0; i < names.length; i++) {
            exec("INSERT INTO \"DataRules\" VALUES (?, ?, NULL, 0, 1, 2, 0, 1)", 101 + i, names[i]);
            exec("INSERT INTO \"DataCategoryToRuleRel\" VALUES (?, 10, ?)", 1 + i, 101 + i);
            exec("INSERT INTO \"RegexRules\" VALUES (?, ?, '[0-9]{12}', 1)", 1 + i, 101 + i);
        }
        JSONObject group = ok(call(host, "POST", "/api/dlp/data-classification/data-group/data-group-details", null,
                "application/dataGroupDetail.v1+json", "{\"dataGroupDetail\":{\"dataGroupName\":\"Finance\","
                        + "\"dataRuleDetails\":[{\"dataRuleId\":101},{\"dataRuleId\":102},{\"dataRuleId\":103},{\"dataRuleId\":104}],"
                        + "\"dataRuleSummaryBeanList\":[" + customRule("Project code") + "," + customRule("Invoice id") + "]}}"))
                .getJSONObject("dataGroupDetail");
        dataGroup = group.getLong("dataGroupId");
        // Custom rule ids are read by position, so response order must match the order of
        // dataRuleSummaryBeanList in the request.
        projectCode = group.getJSONArray("dataRuleSummaryBeanList").getJSONObject(0).getLong("dataRuleId");
        invoiceId = group.getJSONArray("dataRuleSummaryBeanList").getJSONObject(1).getLong("dataRuleId");
        // Lets the data group's background work finish before the policy that names it is created.
        settle();
        ok(call(host, "POST", "/api/dlp/deployment/policies", null, "application/policyDetails.v1+json",
                "{\"policy\":{\"resourceID\":" + sales + ",\"name\":\"Sales DLP\",\"classificationIDs\":[" + dataGroup + "],"
                        + "\"autoOverride\":false,\"autoClassify\":false,\"mailNotify\":false,\"previewPaneRestriction\":false,"
                        + "\"guestBrowserRestriction\":false,\"incognitoBrowserRestriction\":false,\"clipboardRestriction\":false,"
                        + "\"passwordFileRestriction\":false,\"watermarkEnabled\":false,\"screenCaptureAction\":10,\"emailAction\":6,"
                        + "\"fileAccessAction\":10,\"fileUploadAction\":6,\"usbTransferAction\":8,\"printAction\":8,\"browsers\":[2],"
                        + "\"webDomains\":[{\"webdomainVal\":\"intranet.example\"}],\"emailDomains\":[{\"emailDomainVal\":\"corp.example\"}]}}"));
        settle();
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    /** Reported boundaries are counted and listed; approving one adds it to the boundary and the listeners rewrite it. */
    @Test
    public void boundaryFalsePositivesAreListedAndApprovedIntoTheBoundary() throws Exception {
        // Action 4 marks the two files.example reports pending and action 7 marks share.example
        // self-approved. All three count under web type 8.
        report(web(4, "files.example", "a.docx"), web(4, "files.example", "b.docx"), web(7, "share.example", "c.docx"));

        JSONArray types = ok(call(host, "GET", "/api/dlp/falsepositive/boundary-types?customgroup_id=" + sales, null, null, null)).getJSONArray("boundaryTypes");
        JSONObject webType = find(types, "boundaryTypeID", 8);
        assertEquals(3, webType.getInt("falsePositiveCount"));
        assertEquals("smp.dlp.boundary.webdomains", webType.getString("boundaryTypeName"));
        JSONObject detail = webBoundary();
        // Stripping the quotes turns ["intranet.example"] into [intranet.example]. This is the
        // domain set by the policy in the setup.
        assertEquals("[intranet.example]", detail.getJSONArray("alreadyAssociated").toString().replace("\"", ""));
        assertEquals(2, find(detail.getJSONArray("pendingApproval"), "value", "files.example").getInt("count"));
        assertEquals(1, find(detail.getJSONArray("selfApproved"), "value", "share.example").getInt("count"));

        ok(call(host, "PUT", "/api/dlp/falsepositive/boundaries/" + sales, null, CB, boundaryTuning(8, 3, "files.example")));
        settle();
        detail = webBoundary();
        assertTrue(detail.getJSONArray("alreadyAssociated").toList().contains("files.example"));
        assertFalse(values(detail.getJSONArray("pendingApproval")).contains("files.example"));
        // Approve (3) is stamped on both files.example reports.
        assertEquals(List.of("3", "3"), rows("SELECT F.\"OVERRIDE_TYPE\" FROM \"ResFPCorporateBoundary\" F JOIN \"EventFiles\" E ON E.\"FILE_ID\" = F.\"FILE_ID\" "
                + "JOIN \"ResFileAudit\" A ON A.\"FILE_AUDIT_ID\" = E.\"FILE_AUDIT_ID\" WHERE A.\"BOUNDARY_VALUE\" = 'files.example'"));
        // The boundary listeners regenerate the boundary file the agents download.
        assertTrue(resource("dlp-corpboundary").contains("\"webDomainName\":\"files.example\""));
        // There is one approval event for this type across the whole class. Another test approving
        // a web boundary would break this exact count.
        assertEquals(1, rows("SELECT \"EVENT_ID\" FROM \"EventLog\" WHERE \"EVENT_CODE\" = 40012 AND \"REMARKS\" LIKE '%type 8'").size());
    }

    /** Approve (3) puts the value into the boundary; ignore (2) only closes the reports. An e-mail report naming two domains is split. */
    @Test
    public void approveAddsTheDomainToTheBoundaryWhileIgnoreOnlyClosesTheReports() throws Exception {
        report(mail(4, new String[]{"gmail.com", "yahoo.com"}, "Q3"), mail(4, new String[]{"yahoo.com"}, "Q4"));

        ok(call(host, "PUT", "/api/dlp/falsepositive/boundaries/" + sales, null, CB, boundaryTuning(16, 3, "gmail.com")));
        settle();
        JSONObject detail = ok(call(host, "GET", "/api/dlp/falsepositive/boundaries/" + sales + "?boundary_type=16", null, null, null)).getJSONObject("corpBoundaryFPDetail");
        assertTrue(detail.getJSONArray("alreadyAssociated").toList().contains("gmail.com"));
        // Two yahoo.com reports remain: one from the split Q3 mail and one from Q4.
        assertEquals(2, find(detail.getJSONArray("pendingApproval"), "value", "yahoo.com").getInt("count"));
        // A LIKE match would also catch a joint "gmail.com,yahoo.com" value. Getting exactly two
        // bare "yahoo.com" rows shows the two-domain report was split, one row per domain.
        assertEquals(List.of("yahoo.com", "yahoo.com"), rows("SELECT \"BOUNDARY_VALUE\" FROM \"ResFileAudit\" WHERE \"BOUNDARY_VALUE\" LIKE '%yahoo.com%'"));

        ok(call(host, "PUT", "/api/dlp/falsepositive/boundaries/" + sales, null, CB, boundaryTuning(16, 2, "yahoo.com")));
        settle();
        detail = ok(call(host, "GET", "/api/dlp/falsepositive/boundaries/" + sales + "?boundary_type=16", null, null, null)).getJSONObject("corpBoundaryFPDetail");
        assertFalse(detail.getJSONArray("alreadyAssociated").toList().contains("yahoo.com"));
        assertFalse(values(detail.getJSONArray("pendingApproval")).contains("yahoo.com"));
        assertEquals(List.of("2", "2"), rows("SELECT F.\"OVERRIDE_TYPE\" FROM \"ResFPCorporateBoundary\" F JOIN \"EventFiles\" E ON E.\"FILE_ID\" = F.\"FILE_ID\" "
                + "JOIN \"ResFileAudit\" A ON A.\"FILE_AUDIT_ID\" = E.\"FILE_AUDIT_ID\" WHERE A.\"BOUNDARY_VALUE\" = 'yahoo.com'"));
        assertFalse(resource("dlp-corpboundary").contains("yahoo.com"));
        // This count covers the shared database, so it holds only while no other test ignores a
        // boundary.
        assertEquals(1, rows("SELECT \"EVENT_ID\" FROM \"EventLog\" WHERE \"EVENT_CODE\" = 40014").size());
    }

    /** A group without a DLP policy, a user outside the group's scope and malformed tunings are refused. */
    @Test
    public void groupWithoutPolicyOutOfScopeUserAndBadTuningsAreRefused() throws Exception {
        for (String path : new String[]{"boundary-types?customgroup_id=" + unprotected, "boundaries/" + unprotected + "?boundary_type=8",
                "rules?customgroup_id=" + unprotected, "rule-details/" + unprotected + "?ruleID=101"}) {
            // A group without a DLP policy fails with 500, not a 4xx.
            assertError(call(host, "GET", "/api/dlp/falsepositive/" + path, null, null, null), 500, "INTERNAL_ERROR");
        }
        assertError(call(host, "PUT", "/api/dlp/falsepositive/boundaries/" + unprotected, null, CB, boundaryTuning(8, 3, "x.example")), 500, "INTERNAL_ERROR");
        // The refused tuning on the group without a policy still writes one 40013 event.
        assertEquals(1, rows("SELECT \"EVENT_ID\" FROM \"EventLog\" WHERE \"EVENT_CODE\" = 40013").size());
        assertError(call(host, "PUT", "/api/dlp/falsepositive/rule-details/" + unprotected, null, DC, ruleTuning(2, 101, "Credit Card Number", null, false, false, "")), 500, "INTERNAL_ERROR");

        // "reader" lacks the group's scope and gets 401 on both read and write.
        assertError(call(host, "GET", "/api/dlp/falsepositive/boundary-types?customgroup_id=" + sales, "reader", null, null), 401, "UAC_UNAUTHORIZED");
        assertError(call(host, "GET", "/api/dlp/falsepositive/rules?customgroup_id=" + sales, "reader", null, null), 401, "UAC_UNAUTHORIZED");
        assertError(call(host, "PUT", "/api/dlp/falsepositive/boundaries/" + sales, "reader", CB, boundaryTuning(8, 3, "x.example")), 401, "UAC_UNAUTHORIZED");

        // 5 is an action for rules, not boundaries; 64 is not an accepted boundary type.
        assertError(call(host, "PUT", "/api/dlp/falsepositive/boundaries/" + sales, null, CB, boundaryTuning(8, 5, "x.example")), 400, "INVALID_DATA");
        assertError(call(host, "PUT", "/api/dlp/falsepositive/boundaries/" + sales, null, CB, boundaryTuning(64, 3, "tool.exe")), 400, "INVALID_DATA");
        // 9 is not an accepted rule action.
        assertError(call(host, "PUT", "/api/dlp/falsepositive/rule-details/" + sales, null, DC, ruleTuning(9, 101, "Credit Card Number", null, false, false, "")), 400, "INVALID_DATA");
        // Confirms none of the refused tunings reached the boundary.
        assertFalse(webBoundary().getJSONArray("alreadyAssociated").toList().contains("x.example"));
    }

    /** A predefined rule tuned to a higher occurrence closes the reports within it and overrides the group's threshold. */
    @Test
    public void tuningAPredefinedRuleRaisesTheGroupThresholdAndClosesTheReportsBelowIt() throws Exception {
        // Both files match rule 101, with 3 and 6 occurrences.
        report(web(8, "upload.example", content("c.docx", 101, 3)), web(8, "upload.example", content("d.docx", 101, 6)));

        JSONArray rules = ok(call(host, "GET", "/api/dlp/falsepositive/rules?customgroup_id=" + sales, null, null, null)).getJSONArray("rules");
        JSONObject rule = find(find(rules, "name", "contentBased").getJSONArray("ruleDetails"), "ruleID", 101);
        assertEquals(2, rule.getInt("falsePositiveCount"));
        assertFalse(rule.getBoolean("customRule"));
        JSONObject detail = ok(call(host, "GET", "/api/dlp/falsepositive/rule-details/" + sales + "?ruleID=101", null, null, null)).getJSONObject("dataClassificationFPDetail");
        assertEquals(2, detail.getJSONArray("pendingApproval").length());
        // The predefined default count is 2.
        assertEquals(2, detail.getJSONObject("ruleInfo").getInt("noOfOccurrence"));
        assertEquals("Finance", detail.getJSONObject("ruleInfo").getJSONArray("dataGroups").getJSONObject(0).getString("dataGroupName"));
        long modified = Long.valueOf(rows("SELECT \"LAST_MODIFIED\" FROM \"DataGroup\"").get(0));

        ok(call(host, "PUT", "/api/dlp/falsepositive/rule-details/" + sales, null, DC, ruleTuning(5, 101, "Credit Card Number", 4L, true, false, "")));
        settle();
        // Occurrences 3 and 6 against the new threshold 4: the report with 3 falls below it and is
        // closed (5), while the one with 6 stays reported (1). ORDER BY puts them in that order.
        assertEquals(List.of("5", "1"), rows("SELECT F.\"OVERRIDE_TYPE\" FROM \"ResFPDataClassification\" F JOIN \"EventRules\" R ON R.\"EVENT_RULE_ID\" = F.\"EVENT_RULE_ID\" "
                + "WHERE R.\"DATARULE_ID\" = 101 ORDER BY R.\"NO_OF_OCCURRENCES\""));
        assertEquals(List.of("4"), rows("SELECT \"NO_OF_OCCURRENCES\" FROM \"DataGroupToRuleRel\" WHERE \"DATARULE_ID\" = 101"));
        // The group override goes to the link row only; the predefined rule's default stays 2.
        assertEquals(List.of("2"), rows("SELECT \"NO_OF_OCCURRENCES\" FROM \"DataRules\" WHERE \"DATARULE_ID\" = 101"));
        assertTrue(Long.valueOf(rows("SELECT \"LAST_MODIFIED\" FROM \"DataGroup\"").get(0)) > modified);
        // The data-group listeners rewrite the group's file with the new threshold.
        JSONObject ruleJson = ruleInGroupFile(101);
        assertEquals(4, ruleJson.getInt("occurrenceCountThreshold"));
        assertEquals(1, rows("SELECT \"EVENT_ID\" FROM \"EventLog\" WHERE \"EVENT_CODE\" = 40015 AND \"REMARKS\" LIKE '%Credit Card Number'").size());

        // Tuning it back to the rule's default count restores the default for the group.
        ok(call(host, "PUT", "/api/dlp/falsepositive/rule-details/" + sales, null, DC, ruleTuning(5, 101, "Credit Card Number", 2L, true, false, "")));
        settle();
        assertEquals(List.of("2"), rows("SELECT \"NO_OF_OCCURRENCES\" FROM \"DataGroupToRuleRel\" WHERE \"DATARULE_ID\" = 101"));
    }

    /** Tuning a custom rule changes the rule itself; removing a custom rule deletes it; removing a predefined rule only unlinks it. */
    @Test
    public void customRulesAreChangedOrDeletedWhilePredefinedRulesAreOnlyUnlinked() throws Exception {
        report(web(8, "upload.example", content("e.docx", projectCode, 2)), web(8, "upload.example", content("f.docx", invoiceId, 1)),
                web(8, "upload.example", content("g.docx", 102, 5)));

        // With subRuleModified true the rule's regex list is replaced; occurrence 3 is stored on
        // the custom rule.
        ok(call(host, "PUT", "/api/dlp/falsepositive/rule-details/" + sales, null, DC, ruleTuning(5, projectCode, "Project code", 3L, true, true,
                ",\"regexSubRuleBean\":{\"regexValueList\":[\"PRJ-[0-9]{4}\"],\"dictionaryWordList\":[]}")));
        settle();
        assertEquals(List.of("3"), rows("SELECT \"NO_OF_OCCURRENCES\" FROM \"CustomDataRules\" WHERE \"DATARULE_ID\" = ?", projectCode));
        assertEquals(List.of("PRJ-[0-9]{4}"), rows("SELECT \"REGEX_VALUE\" FROM \"CustomRegexRules\" WHERE \"DATARULE_ID\" = ?", projectCode));
        // The rows helper renders SQL NULL as the text "null". A custom rule keeps its count on
        // the rule itself, not on the group link.
        assertEquals("null", rows("SELECT \"NO_OF_OCCURRENCES\" FROM \"DataGroupToRuleRel\" WHERE \"DATARULE_ID\" = ?", projectCode).get(0));
        assertEquals("PRJ-[0-9]{4}", ruleInGroupFile(projectCode).getJSONArray("regex").getJSONObject(0).getString("regexPattern"));
        assertEquals(List.of("5"), overrideTypes(projectCode));

        // Remove (7) deletes a custom rule's row but only unlinks predefined 102, whose DataRules
        // row survives.
        ok(call(host, "PUT", "/api/dlp/falsepositive/rule-details/" + sales, null, DC, ruleTuning(7, invoiceId, "Invoice id", null, false, false, "")));
        ok(call(host, "PUT", "/api/dlp/falsepositive/rule-details/" + sales, null, DC, ruleTuning(7, 102, "IBAN", null, false, false, "")));
        settle();
        assertEquals(0, rows("SELECT \"DATARULE_ID\" FROM \"CustomDataRules\" WHERE \"DATARULE_ID\" = ?", invoiceId).size());
        assertEquals(0, rows("SELECT \"DATARULE_ID\" FROM \"DataGroupToRuleRel\" WHERE \"DATARULE_ID\" IN (?, 102)", invoiceId).size());
        assertEquals(List.of("IBAN"), rows("SELECT \"DATARULE_NAME\" FROM \"DataRules\" WHERE \"DATARULE_ID\" = 102"));
        assertEquals(List.of("7"), overrideTypes(102L));
        assertEquals(List.of("7"), overrideTypes(invoiceId));
        assertFalse(resource("dlp-datagroup").contains("\"ruleName\":\"IBAN\""));
    }

    /** Ignore (2) closes context reports and leaves the rules alone; report (4) on a predefined rule mails the vendor. */
    @Test
    public void ignoreLeavesTheRulesAloneAndReportMailsThePredefinedRule() throws Exception {
        // A context match (1024) reports the download host as its source, shown as sourceName.
        report(web(8, "upload.example", "{\"aboutFile\":{\"filePath\":\"h.pdf\"},\"matchReason\":1,\"fileContextInfo\":{\"matchReason\":1024,"
                + "\"sourceInfo\":{\"downloadedFile\":{\"hostname\":\"wiki.example\"}}}}"), web(8, "upload.example", content("i.docx", 103, 2)));
        JSONArray context = find(ok(call(host, "GET", "/api/dlp/falsepositive/rules?customgroup_id=" + sales, null, null, null)).getJSONArray("rules"),
                "name", "contextBased").getJSONArray("ruleDetails");
        assertEquals(1, find(context, "name", "Work Domains").getInt("falsePositiveCount"));
        // Context rules are addressed by name, with the space URL-encoded.
        JSONObject detail = ok(call(host, "GET", "/api/dlp/falsepositive/rule-details/" + sales + "?name=Work%20Domains", null, null, null)).getJSONObject("dataClassificationFPDetail");
        assertEquals("wiki.example", detail.getJSONArray("pendingApproval").getJSONObject(0).getString("sourceName"));
        String modified = rows("SELECT \"LAST_MODIFIED\" FROM \"DataGroup\"").get(0);

        // Ignore (2) by rule name with empty group lists must leave the data group's LAST_MODIFIED
        // untouched.
        ok(call(host, "PUT", "/api/dlp/falsepositive/rule-details/" + sales, null, DC,
                "{\"dataClassificationFPDetail\":{\"actionType\":2,\"ruleInfo\":{\"dataRuleName\":\"Work Domains\",\"dataGroups\":[],\"customGroups\":[]}}}"));
        settle();
        assertEquals(List.of("2"), rows("SELECT F.\"OVERRIDE_TYPE\" FROM \"ResFPDataClassification\" F JOIN \"EventRules\" R ON R.\"EVENT_RULE_ID\" = F.\"EVENT_RULE_ID\" WHERE R.\"SOURCE_TYPE\" = 1024"));
        assertEquals(modified, rows("SELECT \"LAST_MODIFIED\" FROM \"DataGroup\"").get(0));
        assertEquals(1, rows("SELECT \"EVENT_ID\" FROM \"EventLog\" WHERE \"EVENT_CODE\" = 40017").size());

        // Report (4) on a predefined rule writes a mail file naming the rule id.
        ok(call(host, "PUT", "/api/dlp/falsepositive/rule-details/" + sales, null, DC, ruleTuning(4, 103, "SWIFT Code", null, false, false, "")));
        settle();
        assertEquals(List.of("4"), overrideTypes(103L));
        Path mails = HostDb.serverHome().resolve("mails");
        try (Stream<Path> files = Files.list(mails)) {
            Path mail = files.filter(p -> p.toString().endsWith("dlp-false-positive-report.mail")).findFirst().orElse(null);
            assertNotNull(mail);
            assertTrue(Files.readString(mail).contains("103"));
        }
    }

    /** E-mail detail, module counts with the first-visit flag, and the per-user info banners. */
    @Test
    public void emailDetailModuleCountsAndInfoBanners() throws Exception {
        JSONObject before = ok(call(host, "GET", "/api/dlp/falsepositive/module/" + sales, null, null, null)).getJSONObject("fpmodule");
        // This is the user's first module call, which returns false; the next call returns true.
        assertFalse(before.getBoolean("userEducated"));
        // Two content files joined by a comma form one web event with two filesInfo entries.
        report(mail(4, new String[]{"outlook.example"}, "Offer"), web(8, "upload.example", content("j.docx", 104, 1) + "," + content("k.docx", 104, 1)));
        JSONObject after = ok(call(host, "GET", "/api/dlp/falsepositive/module/" + sales, null, null, null)).getJSONObject("fpmodule");
        // Deltas are used because reports from other tests stay in the shared database. The mail
        // adds 1 to the boundary count and the two rule-104 files add 2 to the classification
        // count.
        assertEquals(before.getInt("fpCBcount") + 1, after.getInt("fpCBcount"));
        assertEquals(before.getInt("fpDCcount") + 2, after.getInt("fpDCcount"));
        assertTrue(after.getBoolean("userEducated"));

        long detailId = Long.valueOf(rows("SELECT \"EMAIL_DETAIL_ID\" FROM \"EmailDLP\" WHERE \"EMAIL_SUBJECT\" = 'Offer'").get(0));
        JSONObject email = ok(call(host, "GET", "/api/dlp/falsepositive/emaildlps/" + detailId, null, null, null)).getJSONObject("emailDetail");
        assertEquals("pc1", email.getString("resourceName"));
        assertEquals("ann@corp.example", email.getString("from"));
        assertEquals("bob@outlook.example", email.getString("to"));
        assertEquals("[Offer.xlsx]", email.getJSONArray("attachment").toString().replace("\"", ""));
        assertEquals("smp.dlp.report.fp.reported", email.getString("emailStatus"));

        JSONObject info = ok(call(host, "GET", "/api/dlp/falsepositive/info", null, null, null));
        assertTrue(info.getBoolean("corporateBoundary") && info.getBoolean("dataClassification"));
        // This call answers with plain text "success", not JSON, so it is checked directly.
        HttpResponse<String> hidden = call(host, "PUT", "/api/dlp/falsepositive/info?module=corporateBoundary", null, null, null);
        assertEquals(200, hidden.statusCode());
        assertEquals("success", hidden.body());
        info = ok(call(host, "GET", "/api/dlp/falsepositive/info", null, null, null));
        assertFalse(info.getBoolean("corporateBoundary"));
        assertTrue(info.getBoolean("dataClassification"));
        // The hidden banner is per user; "reader" still sees it.
        assertTrue(ok(call(host, "GET", "/api/dlp/falsepositive/info", "reader", null, null)).getBoolean("corporateBoundary"));
        // Without a module parameter the call fails with 500.
        assertError(call(host, "PUT", "/api/dlp/falsepositive/info", null, null, null), 500, "INTERNAL_ERROR");
    }

    // ---------------------------------------------------------------- helpers

    private static String customRule(String name) {
        return "{\"dataRuleName\":\"" + name + "\",\"noOfOccurrence\":1,\"subRuleTypeId\":1,"
                + "\"regexSubRuleBean\":{\"regexValueList\":[\"[A-Z]{3}-[0-9]+\"],\"dictionaryWordList\":[]}}";
    }

    private static String boundaryTuning(long type, long action, String value) {
        // boundaryTypeName is "type " plus the type, so the event-log remark for type 8 ends in
        // "type 8". The LIKE checks on the remarks depend on this format.
        return "{\"corpBoundaryFPDetail\":{\"boundaryType\":" + type + ",\"actionType\":" + action
                + ",\"boundaryValues\":[\"" + value + "\"],\"boundaryTypeName\":\"type " + type + "\"}}";
    }

    private static String ruleTuning(long action, long ruleId, String name, Long occurrence, boolean occurrenceModified,
                                     boolean subRuleModified, String subRule) {
        // A null occurrence is concatenated as the JSON literal null. A non-empty subRule must
        // begin with a comma, because it is spliced straight after subRuleTypeId.
        return "{\"dataClassificationFPDetail\":{\"actionType\":" + action + ",\"occurrenceModified\":" + occurrenceModified
                + ",\"subRuleModified\":" + subRuleModified + ",\"ruleInfo\":{\"dataRuleId\":" + ruleId + ",\"dataRuleName\":\"" + name
                + "\",\"noOfOccurrence\":" + occurrence + ",\"subRuleTypeId\":1" + subRule
                + ",\"dataGroups\":[{\"dataGroupId\":" + dataGroup + "}],\"customGroups\":[]}}}";
    }

    /** An agent event (legacy format): type 8 web upload, 16 mail; actionTaken 4/8 reported, 7/11 self-approved. */
    private static String event(long type, long action, String info, String files) {
        // The Java escapes yield the JSON text corp\\ann, which decodes to corp\ann.
        return "{\"eventType\":" + type + ",\"userLoggedIn\":\"corp\\\\ann\",\"fileEventInfo\":{\"actionTaken\":" + action
                + ",\"timestamp\":" + System.currentTimeMillis() + info + "},\"filesInfo\":[" + files + "]}";
    }

    private static String web(long action, String host, String fileOrName) {
        // Text starting with "{" is taken as ready-made filesInfo JSON and can hold several files.
        // Anything else is a file name wrapped as one match of rule 101 with one occurrence, so
        // plain boundary reports also count against rule 101.
        String file = fileOrName.startsWith("{") ? fileOrName : content(fileOrName, 101, 1);
        return event(8, action, ",\"hostname\":\"" + host + "\"", file);
    }

    private static String mail(long action, String[] domains, String subject) {
        return event(16, action, ",\"nonWorkDomains\":[\"" + String.join("\",\"", domains) + "\"],\"from\":\"ann@corp.example\",\"to\":[\"bob@"
                + domains[0] + "\"],\"subject\":\"" + subject + "\",\"body\":\"figures\",\"attachmentsPath\":[\"" + subject + ".xlsx\"]",
                content(subject + ".xlsx", 101, 1));
    }

    private static String content(String file, long rule, long occurrences) {
        return "{\"aboutFile\":{\"filePath\":\"" + file + "\"},\"matchReason\":2,\"fileContentInfo\":{\"labelId\":1,\"allMatchedRules\":"
                + "[{\"labelId\":1,\"triplets\":[{\"rules\":[{\"ruleId\":" + rule + ",\"occurenceCount\":" + occurrences + "}]}]}]}}";
    }

    /** Stores the computer's events through the module's own writer, as the agent-data queue does. */
    private static void report(String... events) throws Exception {
        new EventReportUtil().addNewEvents("{\"resourceID\":" + pc + ",\"eventList\":[" + String.join(",", events) + "]}");
    }

    /**
     * Listener work runs in the background, so file and row checks after a change must wait. Each
     * wait is bounded at 20 seconds.
     */
    private static void settle() throws Exception {
        ApiFactoryProvider.getSchedulerAPI().awaitAsyncIdle(20000);
        DCQueueHandler.awaitIdle(20000);
    }

    private static List<String> overrideTypes(long ruleId) throws Exception {
        return rows("SELECT F.\"OVERRIDE_TYPE\" FROM \"ResFPDataClassification\" F JOIN \"EventRules\" R ON R.\"EVENT_RULE_ID\" = F.\"EVENT_RULE_ID\" "
                + "WHERE R.\"DATARULE_ID\" = ?", ruleId);
    }

    private static List<Object> values(JSONArray destinations) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < destinations.length(); i++) {
            // JSONObject.get throws when an element has no "value".
            values.add(destinations.getJSONObject(i).get("value"));
        }
        return values;
    }

    private static JSONObject webBoundary() throws Exception {
        return ok(call(host, "GET", "/api/dlp/falsepositive/boundaries/" + sales + "?boundary_type=8", null, null, null)).getJSONObject("corpBoundaryFPDetail");
    }

    private static String resource(String folder) throws Exception {
        // Reads the first listed entry, so the folder is expected to hold exactly one file. An
        // empty folder throws NoSuchElementException.
        Path dir = Path.of(DCMetaDataUtil.getInstance().getClientDataDir(1L)).resolve("dlp-resources").resolve(folder);
        try (Stream<Path> files = Files.list(dir)) {
            return Files.readString(files.findFirst().orElseThrow());
        }
    }

    private static JSONObject ruleInGroupFile(long ruleId) throws Exception {
        // Only the first classification group is searched; the setup creates a single data group.
        JSONArray categories = new JSONObject(resource("dlp-datagroup")).getJSONArray("classificationGroups").getJSONObject(0).getJSONArray("category");
        for (int i = 0; i < categories.length(); i++) {
            JSONArray rules = categories.getJSONObject(i).getJSONArray("categoryRules");
            for (int j = 0; j < rules.length(); j++) {
                if (rules.getJSONObject(j).getLong("ruleID") == ruleId) {
                    return rules.getJSONObject(j);
                }
            }
        }
        // Fails the test rather than returning null.
        throw new AssertionError("rule " + ruleId + " not in the data-group file");
    }

    private static JSONObject find(JSONArray array, String key, Object value) {
        for (int i = 0; i < array.length(); i++) {
            // Both sides go through String.valueOf, so the int 8 matches a JSON 8 whatever its
            // numeric type, and a missing key reads as "null". Searching for the text "null" would
            // therefore match an element without the key.
            if (String.valueOf(value).equals(String.valueOf(array.getJSONObject(i).opt(key)))) {
                return array.getJSONObject(i);
            }
        }
        throw new AssertionError(key + "=" + value + " not in " + array);
    }
}
