/*
 * Drives the data-group REST endpoints of one shared example host over HTTP and checks the answers
 * against three things: the database rows, the per-group JSON files the listeners write under
 * customer 1's client data directory, and the event log. The host and the classification rows are
 * set up once for the class, so every test sees what earlier tests left behind. For that reason
 * assertions look only at the test's own ids, or at the slice of events recorded after a snapshot.
 * Groups are made through create or sendGroup. drain must succeed before any file, row or event
 * the queued listeners produce is checked.
 */
package com.me.smp.dlp.api.v1.controller;

import static com.me.smp.dlp.api.v1.controller.ClassificationTestRows.DG;
import static com.me.smp.dlp.api.v1.controller.ClassificationTestRows.eventCodes;
import static com.me.smp.dlp.api.v1.controller.ClassificationTestRows.sendGroup;
import static com.me.smp.examplehost.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.me.dc.customgroup.core.SoMCustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.smp.examplehost.ExampleHost;
import com.me.smp.examplehost.HostTestSupport;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Data-group jobs over HTTP through the example host (create, read, change, delete, list, name and
 * scope checks, the re-push of policy groups) with the data-group listeners run through their queue,
 * and the rules they rest on: unique names, the predefined/custom id split, occurrence overrides per
 * group, and the delete refusal while a policy would be left with no data group.
 */
public class DataGroupJobsTest {

    /**
     * Shared by every test: started once in start and stopped once in stop, so state built by one
     * test stays visible to the next.
     */
    private static ExampleHost host;

    @BeforeClass
    public static void start() throws Exception {
        host = HostTestSupport.startHost();
        // Runs only after the host is up and only once, so the rule ids the tests use (101, 102,
        // 1000000) are in place for every test that follows.
        ClassificationTestRows.insert();
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    /**
     * Sends a request with no content type or body to the data-group base path plus the given
     * suffix; a null user is answered as the admin, as the createdUser check in the first test
     * shows.
     */
    private static HttpResponse<String> call(String method, String path, String user) throws Exception {
        return HostTestSupport.call(host, method, DG + path, user, null, null);
    }

    /**
     * Fails the test with the response body as its message unless the POST answers 200, then
     * returns the new group's id from dataGroupDetail.dataGroupId.
     */
    private static long create(String group) throws Exception {
        HttpResponse<String> created = sendGroup(host, "POST", "data-group-details", null, group);
        assertEquals(created.body(), 200, created.statusCode());
        return new JSONObject(created.body()).getJSONObject("dataGroupDetail").getLong("dataGroupId");
    }

    /**
     * Parses the body as JSON, so it suits only ids that still exist; the empty body of a 204 for
     * a deleted id would not parse.
     */
    private static JSONObject read(long id) throws Exception {
        return new JSONObject(call("GET", "data-group-details/" + id, null).body()).getJSONObject("dataGroupDetail");
    }

    /**
     * The agents' file for one group lives at dlp-resources/dlp-datagroup/<id>.json under customer
     * 1's client data directory; it is written or removed by the listeners, so check it only after
     * drain.
     */
    private static Path groupFile(long id) {
        return Path.of(DCMetaDataUtil.getInstance().getClientDataDir(1L)).resolve("dlp-resources/dlp-datagroup/" + id + ".json");
    }

    private static void drain() throws Exception {
        // Waits up to 20000 ms for the queue to go idle and fails on a timeout, so later checks
        // never race the listeners.
        assertTrue(DCQueueHandler.awaitIdle(20000));
    }

    /** Rule id -> occurrence count of a group's predefined rules as GET shows them. */
    private static String occurrences(JSONObject group) {
        StringBuilder out = new StringBuilder();
        JSONArray rules = group.getJSONArray("dataRuleDetails");
        for (int i = 0; i < rules.length(); i++) {
            // Uses get rather than getInt so whatever value GET returns is printed; for rules 101
            // with 3 and 102 with 5 the result is "101=3 102=5", in the order GET lists the rules.
            out.append(rules.getJSONObject(i).getLong("dataRuleId")).append('=').append(rules.getJSONObject(i).get("noOfOccurrence")).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void groupIsCreatedReadChangedAndDeletedWithItsFileAndEvents() throws Exception {
        // Queued work from earlier tests is flushed first so its events land before the snapshot
        // and not inside this test's slice.
        drain();
        List<String> eventsBefore = eventCodes();
        // One predefined rule (102, sent without a count) and one custom regex rule with count 2.
        long id = create("{\"dataGroupName\":\"PII\",\"dataGroupDescription\":\"personal\","
                + "\"dataRuleDetails\":[{\"dataRuleId\":102}],"
                + "\"dataRuleSummaryBeanList\":[{\"dataRuleName\":\"Employee id\",\"noOfOccurrence\":2,\"subRuleTypeId\":1,"
                + "\"regexSubRuleBean\":{\"regexValueList\":[\"EMP[0-9]{5}\"],\"dictionaryWordList\":[\"employee\"]}}]}");
        drain();
        JSONObject group = read(id);
        assertEquals("PII", group.getString("dataGroupName"));
        assertEquals("admin", group.getString("createdUser"));
        // No count was sent for rule 102, yet GET shows 5, the rule's default, which the
        // occurrence test below finds stored as null.
        assertEquals("102=5", occurrences(group));
        JSONObject custom = group.getJSONArray("dataRuleSummaryBeanList").getJSONObject(0);
        // Kept so that, after the PUT drops this custom rule, its rows can be looked for again.
        long customRuleId = custom.getLong("dataRuleId");
        assertEquals("[\"EMP[0-9]{5}\"]", custom.getJSONObject("regexSubRuleBean").getJSONArray("regexValueList").toString());
        String file = Files.readString(groupFile(id));
        // The file must carry the custom rule's name and regex as well as the predefined rule's
        // id.
        assertTrue(file, file.contains("\"ruleName\":\"Employee id\"") && file.contains("EMP[0-9]{5}") && file.contains("\"ruleID\":102"));

        String listed = new JSONObject(call("GET", "data-groups", null).body()).getJSONArray("dataGroups").toString();
        // Compares against a literal fragment, so the list entry must hold exactly the id and the
        // name, in that order.
        assertTrue(listed, listed.contains("{\"dataGroupId\":" + id + ",\"dataGroupName\":\"PII\"}"));
        // The name check answers "false" for a taken name and "true" for a free one.
        assertEquals("false", call("GET", "data-group-name?dataGroupName=PII", null).body());
        assertEquals("true", call("GET", "data-group-name?dataGroupName=Other", null).body());

        // Replaces both lists at once: rule 102 by 101, and the custom regex rule by a new
        // extension rule (subRuleTypeId 4) that has no dataRuleId.
        HttpResponse<String> changed = sendGroup(host, "PUT", "data-group-details/" + id, null, "{\"dataGroupName\":\"PII v2\","
                + "\"dataRuleDetails\":[{\"dataRuleId\":101}],"
                + "\"dataRuleSummaryBeanList\":[{\"dataRuleName\":\"Key files\",\"noOfOccurrence\":1,\"subRuleTypeId\":4,\"extensionList\":[\"pem\",\"key\"]}]}");
        assertEquals(changed.body(), 200, changed.statusCode());
        drain();
        group = read(id);
        assertEquals("PII v2", group.getString("dataGroupName"));
        // Rule 101 was sent without a count and shows 1, its own default.
        assertEquals("101=1", occurrences(group));
        JSONObject extensionRule = group.getJSONArray("dataRuleSummaryBeanList").getJSONObject(0);
        assertEquals("[\"pem\",\"key\"]", extensionRule.getJSONArray("extensionList").toString());
        // UNION ALL over both tables, so a leftover row in either the rule table or the regex
        // sub-rule table makes the list non-empty.
        assertEquals("dropped custom rule and its sub-rules are deleted", List.of(),
                rows("SELECT \"DATARULE_ID\" FROM \"CustomDataRules\" WHERE \"DATARULE_ID\" = ? UNION ALL "
                        + "SELECT \"DATARULE_ID\" FROM \"CustomRegexRules\" WHERE \"DATARULE_ID\" = ?", customRuleId, customRuleId));
        file = Files.readString(groupFile(id));
        // The rewritten file holds the new extension list and nothing of the dropped rule.
        assertTrue(file, file.contains("\"fileExtensionsToBeMarked\":[\"pem\",\"key\"]") && !file.contains("Employee id"));

        // Delete answers 204 with no body; the file and rows are checked only after drain.
        assertEquals(204, call("DELETE", "data-group-details/" + id, null).statusCode());
        drain();
        assertFalse(Files.exists(groupFile(id)));
        assertEquals(List.of(), rows("SELECT \"DATAGROUP_ID\" FROM \"DataGroup\" WHERE \"DATAGROUP_ID\" = ?", id));
        // The group's custom extension rule is removed along with it.
        assertEquals(List.of(), rows("SELECT \"DATARULE_ID\" FROM \"CustomDataRules\" WHERE \"DATARULE_ID\" = ?", extensionRule.getLong("dataRuleId")));
        // A read of a deleted id answers 204 rather than an error status.
        assertEquals(204, call("GET", "data-group-details/" + id, null).statusCode());
        String after = new JSONObject(call("GET", "data-groups", null).body()).getJSONArray("dataGroups").toString();
        assertFalse(after, after.contains("\"dataGroupId\":" + id + ","));
        // Everything after the snapshot; exactly three codes are expected, so any other event in
        // this window fails the test.
        List<String> events = eventCodes().subList(eventsBefore.size(), eventCodes().size());
        assertEquals("created, modified, deleted", List.of("40006", "40008", "40010"), events);
    }

    @Test
    public void duplicateNamesAreRefused() throws Exception {
        // Two groups are needed: one whose name is taken, one to rename onto it.
        long first = create("{\"dataGroupName\":\"Finance\",\"dataRuleDetails\":[{\"dataRuleId\":101}]}");
        long second = create("{\"dataGroupName\":\"Legal\",\"dataRuleDetails\":[{\"dataRuleId\":101}]}");

        HttpResponse<String> again = sendGroup(host, "POST", "data-group-details", null, "{\"dataGroupName\":\"Finance\",\"dataRuleDetails\":[{\"dataRuleId\":102}]}");
        assertEquals(400, again.statusCode());
        // Both an already-taken name on create and a rename onto one are refused with this key.
        assertEquals("smp.dlp.error.rule_name_exist", new JSONObject(again.body()).getString("error_description"));
        HttpResponse<String> rename = sendGroup(host, "PUT", "data-group-details/" + second, null, "{\"dataGroupName\":\"Finance\",\"dataRuleDetails\":[{\"dataRuleId\":102}]}");
        assertEquals(400, rename.statusCode());
        // The refused rename changed neither the name nor the rule list (still 101, not the 102
        // sent), so the name check runs before anything is written.
        assertEquals("Legal", read(second).getString("dataGroupName"));
        assertEquals("101=1", occurrences(read(second)));
        // The uniqueness check leaves out the group being changed, so resending its own name
        // passes.
        assertEquals("keeping its own name is no clash", 200, sendGroup(host, "PUT", "data-group-details/" + first, null,
                "{\"dataGroupName\":\"Finance\",\"dataRuleDetails\":[{\"dataRuleId\":102}]}").statusCode());
        // After all of the above, exactly one group row carries the name.
        assertEquals(List.of("1"), rows("SELECT COUNT(*) FROM \"DataGroup\" WHERE \"DATAGROUP_NAME\" = 'Finance'"));
    }

    @Test
    public void occurrenceOverridesAreKeptPerGroup() throws Exception {
        // Explicit counts per rule: 3 for 101 (default 1) and 5 for 102 (default 5).
        long strict = create("{\"dataGroupName\":\"Cards strict\",\"dataRuleDetails\":[{\"dataRuleId\":101,\"noOfOccurrence\":3},{\"dataRuleId\":102,\"noOfOccurrence\":5}]}");
        long loose = create("{\"dataGroupName\":\"Cards loose\",\"dataRuleDetails\":[{\"dataRuleId\":101,\"noOfOccurrence\":1}]}");
        drain();
        // Ordered by rule id so the list lines up as 101, then 102.
        String rel = "SELECT \"NO_OF_OCCURRENCES\" FROM \"DataGroupToRuleRel\" WHERE \"DATAGROUP_ID\" = ? ORDER BY \"DATARULE_ID\"";
        assertEquals("a count equal to the rule's default is stored as null", List.of("3", "null"), rows(rel, strict));
        // Loose sends 1 for rule 101, equal to its default, so it too is stored as null.
        assertEquals(List.of("null"), rows(rel, loose));
        // For a null column GET fills in the rule's default again, so both groups read back with
        // the counts they were sent.
        assertEquals("101=3 102=5", occurrences(read(strict)));
        assertEquals("101=1", occurrences(read(loose)));
        // The agents' file carries the effective count, whether it was stored or came from the
        // default.
        assertTrue(Files.readString(groupFile(strict)).contains("\"occurrenceCountThreshold\":3"));
        assertTrue(Files.readString(groupFile(loose)).contains("\"occurrenceCountThreshold\":1"));

        // Raising loose's count to 7 must leave strict's 3 for the same rule 101, so counts belong
        // to the group's link and not to the rule.
        assertEquals(200, sendGroup(host, "PUT", "data-group-details/" + loose, null,
                "{\"dataGroupName\":\"Cards loose\",\"dataRuleDetails\":[{\"dataRuleId\":101,\"noOfOccurrence\":7}]}").statusCode());
        assertEquals("101=7", occurrences(read(loose)));
        assertEquals("101=3 102=5", occurrences(read(strict)));
    }

    /** A change that fails once the old rule links are gone, in the group or in one of its custom rules, is answered as a failure. */
    @Test
    public void aChangeThatFailsPartWayIsAnsweredAsAFailure() throws Exception {
        // 4001 characters, which the test expects the store to reject.
        String tooLong = "d".repeat(4001);
        long payroll = create("{\"dataGroupName\":\"Payroll\",\"dataRuleDetails\":[{\"dataRuleId\":101}]}");
        // Only the description is too long; the same rule is resent, so the failure comes after
        // the old links are dealt with and the answer must be 500.
        assertEquals(500, sendGroup(host, "PUT", "data-group-details/" + payroll, null,
                "{\"dataGroupName\":\"Payroll\",\"dataGroupDescription\":\"" + tooLong + "\",\"dataRuleDetails\":[{\"dataRuleId\":101}]}").statusCode());

        // The shared fields of one custom extension rule, reused on create and on the failing
        // change.
        String badge = "\"dataRuleName\":\"Badge\",\"noOfOccurrence\":1,\"subRuleTypeId\":4,\"extensionList\":[\"bdg\"]";
        long badges = create("{\"dataGroupName\":\"Badges\",\"dataRuleSummaryBeanList\":[{" + badge + "}]}");
        // The created custom rule's id is sent back so the PUT updates that rule instead of adding
        // one.
        long ruleId = read(badges).getJSONArray("dataRuleSummaryBeanList").getJSONObject(0).getLong("dataRuleId");
        // This time the overlong text sits in the custom rule's description, so the failure
        // happens while the rule is being rewritten.
        assertEquals(500, sendGroup(host, "PUT", "data-group-details/" + badges, null, "{\"dataGroupName\":\"Badges\",\"dataRuleSummaryBeanList\":[{\"dataRuleId\":"
                + ruleId + ",\"dataRuleDescription\":\"" + tooLong + "\"," + badge + "}]}").statusCode());
    }

    @Test
    public void ruleIdsBelowTheLimitArePredefinedAndTheRestCustom() throws Exception {
        // A custom rule is needed only for its id, which is then offered as if it were predefined.
        long withCustom = create("{\"dataGroupName\":\"Custom holder\",\"dataRuleSummaryBeanList\":[{\"dataRuleName\":\"Project code\","
                + "\"noOfOccurrence\":1,\"subRuleTypeId\":1,\"regexSubRuleBean\":{\"regexValueList\":[\"PRJ-[0-9]+\"],\"dictionaryWordList\":[]}}]}");
        long customRuleId = read(withCustom).getJSONArray("dataRuleSummaryBeanList").getJSONObject(0).getLong("dataRuleId");
        // Custom rule ids start at 1000001, just above the highest predefined id used here,
        // 1000000.
        assertTrue(customRuleId >= 1000001L);

        // Three candidates: 1000000 (predefined), the custom id, and 999, which is not among the
        // predefined rules.
        long group = create("{\"dataGroupName\":\"Limits\",\"dataRuleDetails\":[{\"dataRuleId\":1000000},{\"dataRuleId\":"
                + customRuleId + "},{\"dataRuleId\":999}]}");
        assertEquals("only ids found among the predefined rules are linked as predefined", List.of("1000000"),
                rows("SELECT \"DATARULE_ID\" FROM \"DataGroupToRuleRel\" WHERE \"DATAGROUP_ID\" = ?", group));
        // GET shows 1000000 with count 2, its default, since none was sent.
        assertEquals("1000000=2", occurrences(read(group)));

        String rule = "/api/dlp/data-classification/data-rule/data-rule-details/";
        // The rule endpoint lies outside the data-group base path, so the host helper is called
        // with the full path.
        JSONObject top = new JSONObject(HostTestSupport.call(host, "GET", rule + 1000000, null, null, null).body()).getJSONObject("dataRuleDetail");
        assertEquals("Top rule", top.getString("dataRuleName"));
        assertEquals(0, top.getInt("dataRuleType"));
    }

    @Test
    public void groupsOfPoliciesAreScopedRepushedAndNotLeftWithoutGroups() throws Exception {
        // Before any policy exists the re-push answers with this text instead of an error.
        assertEquals("No Data Groups Associated to Policy", call("PUT", "update-datagroups", null).body());
        long only = create("{\"dataGroupName\":\"Sole group\",\"dataRuleDetails\":[{\"dataRuleId\":101}]}");
        long extra = create("{\"dataGroupName\":\"Extra group\",\"dataRuleDetails\":[{\"dataRuleId\":102}]}");
        // Sales holds a computer and HR is empty, so the reader's scope can be checked against
        // both groups.
        Long computer = SoMCoreUtil.getInstance().addComputer("pc-1", "corp", 1L, 1, true);
        Long sales = SoMCustomGroupCoreUtil.addCustomGroup("Sales", 1, 1, 1L, 2L, List.of(computer));
        Long hr = SoMCustomGroupCoreUtil.addCustomGroup("HR", 1, 1, 1L, 2L, List.of());
        // Sales' policy uses only the sole group, while HR's uses both, so deleting the sole group
        // would leave Sales with none.
        addPolicy(sales, "[" + only + "]");
        addPolicy(hr, "[" + only + "," + extra + "]");
        drain();

        // Refused while a policy would be left with no data group, whatever the other policy still
        // holds.
        HttpResponse<String> refused = call("DELETE", "data-group-details/" + only, null);
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().contains("smp.dlp.error.delete_dg_associated_policies"));
        // The refusal must leave both the file and the row in place.
        assertTrue(Files.exists(groupFile(only)));
        assertEquals(List.of(String.valueOf(only)), rows("SELECT \"DATAGROUP_ID\" FROM \"DataGroup\" WHERE \"DATAGROUP_ID\" = ?", only));

        // The admin sees the group in scope; the reader, whose scope holds neither custom group,
        // does not.
        assertEquals("true", call("GET", "data-group-check?dataGroupId=" + only, null).body());
        assertEquals("reader's scope holds neither custom group", "false", call("GET", "data-group-check?dataGroupId=" + only, "reader").body());
        // Out of scope, the reader gets 401 on both change and delete, so neither is carried out.
        assertEquals(401, sendGroup(host, "PUT", "data-group-details/" + extra, "reader", "{\"dataGroupName\":\"Taken over\"}").statusCode());
        assertEquals(401, call("DELETE", "data-group-details/" + extra, "reader").statusCode());

        List<String> eventsBefore = eventCodes();
        // Wall-clock time taken before the re-push; every touched group's LAST_MODIFIED must be at
        // or after it.
        long before = System.currentTimeMillis();
        HttpResponse<String> repush = call("PUT", "update-datagroups", null);
        assertEquals("Policy Associated Data Groups Updated", repush.body());
        drain();
        String stamp = "SELECT \"LAST_MODIFIED\" FROM \"DataGroup\" WHERE \"DATAGROUP_ID\" = ?";
        assertTrue(Long.valueOf(rows(stamp, only).get(0)) >= before && Long.valueOf(rows(stamp, extra).get(0)) >= before);
        List<String> events = eventCodes().subList(eventsBefore.size(), eventCodes().size());
        // Exactly two modified events, one for each group linked to a policy (sole and extra).
        assertEquals("one modified event per group, then the policies' own", 2, events.stream().filter(e -> e.equals("40008")).count());
        assertTrue(events.toString(), events.contains("40002"));

        // Allowed here because HR's policy keeps the sole group.
        assertEquals("the HR policy keeps the sole group", 204, call("DELETE", "data-group-details/" + extra, null).statusCode());
        drain();
        assertFalse(Files.exists(groupFile(extra)));
        // The policy with the highest id is expected to link only the sole group once extra is
        // gone.
        assertEquals(List.of(String.valueOf(only)), rows("SELECT \"DATAGROUP_ID\" FROM \"DLPPolicyToClassificationRel\" "
                + "WHERE \"DLP_POLICY_ID\" = (SELECT MAX(\"DLP_POLICY_ID\") FROM \"DLPPolicyDetails\")"));
    }

    /**
     * Creates a policy for one custom group through the deployment endpoint, with the given
     * data-group ids as a JSON array literal such as "[5,6]"; every action is set to 10 and every
     * flag to false.
     */
    private static void addPolicy(Long customGroup, String dataGroups) throws Exception {
        drain();   // the host's computer events first, as they would long be handled in a real host
        String actions = "\"screenCaptureAction\":10,\"emailAction\":10,\"fileAccessAction\":10,\"fileUploadAction\":10,\"usbTransferAction\":10,\"printAction\":10";
        String flags = "\"autoOverride\":false,\"autoClassify\":false,\"mailNotify\":false,\"watermarkEnabled\":false,\"previewPaneRestriction\":false,"
                + "\"guestBrowserRestriction\":false,\"incognitoBrowserRestriction\":false,\"clipboardRestriction\":false,\"passwordFileRestriction\":false";
        // This endpoint needs its own versioned content type, so the host helper is called
        // directly, with the default user.
        HttpResponse<String> policy = HostTestSupport.call(host, "POST", "/api/dlp/deployment/policies", null, "application/policyDetails.v1+json",
                "{\"policy\":{\"resourceID\":" + customGroup + ",\"name\":\"Policy " + customGroup + "\",\"classificationIDs\":" + dataGroups
                        + ",\"actionType\":1," + actions + "," + flags + "}}");
        // The response body is the failure message, so a refused policy shows why.
        assertEquals(policy.body(), 200, policy.statusCode());
    }
}
