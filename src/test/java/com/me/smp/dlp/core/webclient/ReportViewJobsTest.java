/*
 * HTTP tests for the DLP report views, API views, filters and dashboard endpoints, run against one
 * example host shared by the whole class. start() builds fixed-id data: computers for customers 1
 * and 2, the Finance group (pc1, pc2) and the Empty group (pc3), a two-class classification tree
 * and three data groups. It also adds boundary Office with domains, printers, devices and a
 * product, and policy 51, deployed to Finance, applied on pc1 and waiting on pc2. Events and
 * content counts go in through EventReportUtil with ages relative to NOW, so the expected rows,
 * counts and orders can be traced from this data. The tests mostly read; one call stores a card
 * filter in UserParams.
 */
package com.me.smp.dlp.core.webclient;

import static org.junit.Assert.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.me.dc.customgroup.core.SoMCustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.dlp.core.util.CorpBoundaryUtil;
import com.me.smp.dlp.core.util.EventReportUtil;
import com.me.smp.examplehost.ExampleHost;
import com.me.smp.examplehost.HostTestSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The report views, API views, filters and dashboard cards, over HTTP through the example host. */
public class ReportViewJobsTest {

    static ExampleHost host;
    static Long pc1, pc2, pc3, mac, other, finance, empty;
    /**
     * Fixed at class load, so every event timestamp is NOW minus a known age.
     */
    static final long NOW = System.currentTimeMillis();

    @BeforeClass
    public static void start() throws Exception {
        host = HostTestSupport.startHost();
        SoMCoreUtil som = SoMCoreUtil.getInstance();
        pc1 = som.addComputer("pc1", "corp", 1L, 1, true);
        pc2 = som.addComputer("pc2", "corp", 1L, 1, true);
        pc3 = som.addComputer("pc3", "corp", 1L, 1, true);
        // mac1 is created like the pcs but with 2 in place of 1 in the fourth argument.
        mac = som.addComputer("mac1", "corp", 1L, 2, true);
        // Customer 2 must exist before pc9 is added for it. pc9's e-mail, data group and content
        // counts are the rows the customer-1 views must leave out.
        row("CustomerInfo", "CUSTOMER_ID", 2L, "CUSTOMER_NAME", "Other");
        other = som.addComputer("pc9", "else", 2L, 1, true);
        for (Long r : List.of(pc1, pc2, pc3, mac, other)) {
            // Every computer, including the customer-2 one, is marked as security-managed.
            row("SecurityManagedResource", "RESOURCE_ID", r);
        }
        finance = SoMCustomGroupCoreUtil.addCustomGroup("Finance", 1, 1, 1L, 2L, List.of(pc1, pc2));
        empty = SoMCustomGroupCoreUtil.addCustomGroup("Empty", 1, 1, 1L, 2L, List.of(pc3));
        // the module handles the host's computer events before the policy rows below exist
        DCQueueHandler.awaitIdle(10000);
        // predefined classification: Financial/Cards/Credit card (11), Health/Medical/Account number (12)
        row("DataClass", "DATACLASS_ID", 1L, "DATACLASS_NAME", "Financial");
        row("DataClass", "DATACLASS_ID", 2L, "DATACLASS_NAME", "Health");
        row("DataCategory", "DATACATEGORY_ID", 1L, "DATACATEGORY_NAME", "Cards");
        row("DataCategory", "DATACATEGORY_ID", 2L, "DATACATEGORY_NAME", "Medical");
        row("DataCategoryToClassRel", "DATACATEGORYTOCLASS_REL_ID", 1L, "DATACATEGORY_ID", 1L, "DATACLASS_ID", 1L);
        row("DataCategoryToClassRel", "DATACATEGORYTOCLASS_REL_ID", 2L, "DATACATEGORY_ID", 2L, "DATACLASS_ID", 2L);
        row("DataRules", "DATARULE_ID", 11L, "DATARULE_NAME", "Credit card");
        row("DataRules", "DATARULE_ID", 12L, "DATARULE_NAME", "Account number");
        row("DataCategoryToRuleRel", "DATA_CATEGORYTORULE_REL_ID", 1L, "DATACATEGORY_ID", 1L, "DATARULE_ID", 11L);
        row("DataCategoryToRuleRel", "DATA_CATEGORYTORULE_REL_ID", 2L, "DATACATEGORY_ID", 2L, "DATARULE_ID", 12L);
        row("DataGroup", "DATAGROUP_ID", 21L, "DATAGROUP_NAME", "PCI", "CUSTOMER_ID", 1L, "LAST_MODIFIED", 2L);
        row("DataGroup", "DATAGROUP_ID", 22L, "DATAGROUP_NAME", "PHI", "CUSTOMER_ID", 1L, "LAST_MODIFIED", 1L);
        row("DataGroup", "DATAGROUP_ID", 23L, "DATAGROUP_NAME", "Elsewhere", "CUSTOMER_ID", 2L, "LAST_MODIFIED", 3L);
        // PCI holds rule 11 and PHI holds rules 11 and 12, which gives the DataGroupDetails
        // RULE_COUNT of [1, 2].
        row("DataGroupToRuleRel", "DATAGROUP_ID", 21L, "DATARULE_ID", 11L);
        row("DataGroupToRuleRel", "DATAGROUP_ID", 22L, "DATARULE_ID", 11L);
        row("DataGroupToRuleRel", "DATAGROUP_ID", 22L, "DATARULE_ID", 12L);
        // corporate boundary of the policy
        row("CorporateBoundary", "BOUNDARY_ID", 31L, "BOUNDARY_NAME", "Office", "CUSTOMER_ID", 1L);
        CorpBoundaryUtil cb = new CorpBoundaryUtil();
        // unused.example is added but never linked to boundary 31, so the boundary reports show
        // only apps.example and intranet.example.
        cb.addDLPWebDomain(List.of("intranet.example", "apps.example", "unused.example"), 1L);
        cb.addDLPEmailDomain(List.of("corp.example"), 1L);
        // Belongs to customer 2, so NetworkEmailDomainsCv lists only corp.example.
        cb.addDLPEmailDomain(List.of("elsewhere.example"), 2L);
        cb.addDLPNetworkPrinter(List.of("\\\\srv\\floor2"), 1L);
        // value() looks up the id generated when the domain was added, by its text.
        row("WebDomainsToBoundaryRel", "BOUNDARY_ID", 31L, "DLP_WEB_DOMAIN_ID", value("DLPWebDomains", "WEB_DOMAIN_ID", "WEB_DOMAIN_VAL", "intranet.example"));
        row("WebDomainsToBoundaryRel", "BOUNDARY_ID", 31L, "DLP_WEB_DOMAIN_ID", value("DLPWebDomains", "WEB_DOMAIN_ID", "WEB_DOMAIN_VAL", "apps.example"));
        row("EmailDomainToBoundaryRel", "BOUNDARY_ID", 31L, "EMAIL_DOMAIN_ID", value("DLPEmailDomains", "EMAIL_DOMAIN_ID", "EMAIL_DOMAIN", "corp.example"));
        row("PrinterToBoundaryRel", "BOUNDARY_ID", 31L, "PRINTER_ID", value("DLPNetworkPrinters", "PRINTER_ID", "PRINTER_NAME", "\\\\srv\\floor2"));
        // Device 41 has type 5 and is listed under devices. Device 42 has only a DLPDevices type
        // of 37 and is listed under usbPrinters.
        row("DCMDeviceInstance", "DEVICE_INSTANCE_ID", 41L, "DEVICE_INSTANCE_PATH", "USB\\DISK_1", "DEVICE_TYPE_ID", 5L, "DEVICE_DETAILS_TYPE_ID", 5L, "CUSTOMER_ID", 1L);
        row("DCMDeviceInstance", "DEVICE_INSTANCE_ID", 42L, "DEVICE_INSTANCE_PATH", "USBPRINT\\HP_1", "CUSTOMER_ID", 1L);
        row("DLPDevices", "DEVICE_INSTANCE_ID", 41L);
        row("DLPDevices", "DEVICE_INSTANCE_ID", 42L, "DEVICE_TYPE_ID", 37L);
        row("ACPProductDetails", "PRODUCT_ID", 61L, "PRODUCT_NAME", "Ledger Pro", "PLATFORM_ID", 1);
        row("ACPProductVendorRel", "PRODUCT_VENDOR_ID", 62L, "PRODUCT_ID", 61L);
        row("ProductsToBoundaryRel", "BOUNDARY_ID", 31L, "PRODUCT_VENDOR_ID", 62L);
        row("DeviceToBoundaryRel", "BOUNDARY_ID", 31L, "DEVICE_INSTANCE_ID", 41L);
        row("DeviceToBoundaryRel", "BOUNDARY_ID", 31L, "DEVICE_INSTANCE_ID", 42L);
        // DLP policy 51 (data group PCI, boundary Office) deployed to Finance: applied on pc1, waiting on pc2
        row("Policy", "POLICY_ID", 51L, "POLICY_NAME", "Finance DLP", "POLICY_TYPE", "DataLossPrevention", "MODIFIED_TIME", NOW);
        row("DLPPolicyDetails", "DLP_POLICY_ID", 51L, "BOUNDARY_ID", 31L);
        // Two data groups on the one policy give the deployed-policy COUNT of 2 and list PCI and
        // PHI for Finance.
        row("DLPPolicyToClassificationRel", "DLP_POLICY_ID", 51L, "DATAGROUP_ID", 21L);
        row("DLPPolicyToClassificationRel", "DLP_POLICY_ID", 51L, "DATAGROUP_ID", 22L);
        // This chain ties policy 51 to the Finance group: config data 52 to policy 51, 52 to
        // collection 53, collection 53 to filter 54, and filter 54 to Finance.
        row("ConfigData", "CONFIG_DATA_ID", 52L, "CONFIG_ID", 2030);
        row("CFGDataToPolicy", "CONFIG_DATA_ID", 52L, "POLICY_ID", 51L);
        row("Collection", "COLLECTION_ID", 53L, "COLLECTION_NAME", "Finance DLP");
        row("CfgDataToCollection", "CONFIG_DATA_ID", 52L, "COLLECTION_ID", 53L);
        row("Filter", "FILTER_ID", 54L);
        row("FilterToCollection", "FILTER_ID", 54L, "COLLECTION_ID", 53L);
        row("FilterToCustomGroupRel", "FILTER_ID", 54L, "GROUP_RESOURCE_ID", finance);
        // Status 6 is rendered as succeeded and status 12 as yet_to_apply. Only pc1 is counted as
        // completed.
        row("ResourcePolicy", "RESOURCE_ID", pc1, "POLICY_ID", 51L, "STATUS_ID", 6);
        row("ResourcePolicy", "RESOURCE_ID", pc2, "POLICY_ID", 51L, "STATUS_ID", 12);
        // agents installed on every computer
        HostTestSupport.exec("UPDATE \"ManagedComputer\" SET \"INSTALLATION_STATUS\" = 6");
        // a user without any role, and a justification no longer offered
        row("AaaUser", "USER_ID", 9L, "FIRST_NAME", "guest");
        // The guest login has no role, so its deployment-usage call answers 204.
        row("AaaLogin", "LOGIN_ID", 9L, "USER_ID", 9L, "NAME", "guest", "DOMAINNAME", "-");
        row("AaaAccount", "ACCOUNT_ID", 9L, "LOGIN_ID", 9L);
        // Marked deleted, so the justification filter lists it after the offered justifications.
        row("DLPJustification", "JUSTICATION_ID", 6L, "JUSTICATION_VALUE", "Archived reason", "IS_DELETED", 1, "CUSTOMER_ID", 1L);
        // events (agent data), through the module's own writer
        EventReportUtil events = new EventReportUtil();
        // pc2 has a single web upload with action 4, 9 minutes old (540,000 ms), to
        // dropbox.example.
        events.addDLPEventData(events(pc2, web(4L, "dropbox.example", "C:\\docs\\x.pdf", 540_000)));
        // pc1 has ten events 1 to 8 minutes old, plus one upload that is 40 days old (40 ×
        // 86,400,000 ms), which the dashboard's day limit leaves out. Together with pc2's event
        // these are the 11 rows the Finance group filter returns. The device events carry
        // justification 2 with no comment and justification 5 with "customer visit".
        events.addDLPEventData(events(pc1,
                web(0L, "upload.example", "C:\\docs\\cards.xlsx", 60_000),
                web(1L, "intranet.example", "C:\\docs\\ok.txt", 120_000),
                device(3L, "USB\\DISK_9", "C:\\docs\\plan.docx", 180_000, 2L, null),
                device(3L, "USB\\DISK_9", "C:\\docs\\notes.docx", 240_000, 5L, "customer visit"),
                web(7L, "dropbox.example", "C:\\docs\\cv.pdf", 300_000),
                web(8L, "share.example", "C:\\docs\\list.csv", 360_000),
                mail(0L, "partner.example", 420_000),
                mail(1L, "partner.example", 450_000),
                print(0L, "\\\\srv\\floor2", "C:\\docs\\print.pdf", 480_000),
                web(0L, "old.example", "C:\\docs\\old.xlsx", 40L * 86_400_000)));
        events.addDLPEventData(events(other, mail(0L, "partner.example", 600_000)));
        // Label 1 with category 1 at a given count, plus category 77 at 2. Category 77 has no
        // class row, so it is counted as Custom Rules.
        String categories = "{\"resourceID\": %d, \"labelIdDistribution\": [{\"labelID\": 1, \"categoryIdDistribution\": "
                + "[{\"categoryID\": 1, \"categoryFileCount\": %d}, {\"categoryID\": 77, \"categoryFileCount\": 2}]}]}";
        // pc1's 5 files in category 1 become Financial = 5 on the dashboard, through the
        // category-to-class link. The count of 9 for customer 2's pc9 is excluded.
        events.addContentDistribution(String.format(categories, pc1, 5));
        events.addContentDistribution(String.format(categories, other, 9));
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    // ------------------------------------------------------------------ fixture helpers

    static void row(String table, Object... columnValues) throws Exception {
        DataObject dobj = SyMUtil.getPersistence().constructDataObject();
        Row row = new Row(table);
        // The varargs are column/value pairs. An odd count throws ArrayIndexOutOfBoundsException
        // at the missing value.
        for (int i = 0; i < columnValues.length; i += 2) {
            row.set((String) columnValues[i], columnValues[i + 1]);
        }
        dobj.addRow(row);
        // Each call adds one row in its own DataObject, so rows must be added parents first.
        SyMUtil.getPersistence().add(dobj);
    }

    static Object value(String table, String valueColumn, String column, String value) throws Exception {
        // Returns valueColumn from the first row whose column equals value. It is also used to
        // read a UserParams value back.
        return SyMUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, column), value, 0)).getFirstValue(table, valueColumn);
    }

    static String events(Long resourceId, JSONObject... list) {
        return new JSONObject().put("resourceID", resourceId).put("eventList", new JSONArray(list)).toString();
    }

    /** One event; the file matched rule 11 by content (first rule of the sensitive label: priority 1). */
    static JSONObject event(long type, long action, long age, Long justification, String comment, String file) {
        // actionTaken is always set. The justification id and the free-text comment are added only
        // when an id is given.
        JSONObject policy = new JSONObject().put("actionTaken", action);
        if (justification != null) {
            policy.put("justificationId", justification).put("customJustificationInfo", comment);
        }
        // The file matched rule 11 three times under label 1, which is why the activity rows show
        // Credit card and Financial.
        JSONObject matched = new JSONObject().put("labelId", 1)
                .put("regexMatches", new JSONArray().put(new JSONObject().put("ruleId", 11).put("matchCount", 3)));
        JSONObject file1 = new JSONObject().put("metaData", new JSONObject().put("location", file))
                .put("classification", new JSONObject().put("contentMatch", new JSONObject().put("matchedRules", new JSONArray().put(matched))));
        // The timestamp is NOW minus age. The user is always alice.
        JSONObject data = new JSONObject().put("userDetails", new JSONObject().put("userName", "alice"))
                .put("policyDetails", policy).put("timestamp", NOW - age).put("sensitiveDataMatched", new JSONArray().put(file1));
        return new JSONObject().put("eventType", type).put("eventData", data);
    }

    static JSONObject web(long action, String host, String file, long age) {
        // Type 8 is a web upload, and the hostname becomes the row's boundary value.
        JSONObject e = event(8, action, age, null, null, file);
        e.getJSONObject("eventData").put("hostname", host);
        return e;
    }

    static JSONObject device(long action, String path, String file, long age, Long justification, String comment) {
        // Type 1 is a device transfer. The device path goes under deviceInfo.
        JSONObject e = event(1, action, age, justification, comment, file);
        e.getJSONObject("eventData").put("deviceInfo", new JSONObject().put("deviceInstancePath", path));
        return e;
    }

    static JSONObject print(long action, String printer, String file, long age) {
        // Type 4 is a print. The file location "ignored" is replaced for display by the document
        // name.
        JSONObject e = event(4, action, age, null, null, "ignored");
        e.getJSONObject("eventData").put("printerType", 2).put("printerName", printer).put("documentName", file);
        return e;
    }

    static JSONObject mail(long action, String domain, long age) {
        // Type 16 is an e-mail. The location "<email_body>" is what the e-mail report shows as
        // FILE_NAME.
        JSONObject e = event(16, action, age, null, null, "<email_body>");
        e.getJSONObject("eventData").put("nonWorkDomains", new JSONArray().put(domain)).put("from", "alice@corp.example")
                .put("to", new JSONArray().put("bob@" + domain)).put("subject", "Figures").put("body", "see attached");
        return e;
    }

    static JSONObject get(String path) throws Exception {
        return get(path, null);
    }

    static JSONObject get(String path, String user) throws Exception {
        // A null user sends the request without naming one.
        var response = HostTestSupport.call(host, "GET", "/api/" + path, user, null, null);
        // The path and body in the message make a failing endpoint visible.
        assertEquals(path + " -> " + response.body(), 200, response.statusCode());
        // A top-level array is wrapped as {"list": [...]}, so the dashboard graphs and feeds can
        // be read with getJSONArray("list").
        return new JSONObject(response.body().startsWith("[") ? "{\"list\":" + response.body() + "}" : response.body());
    }


    static JSONArray rows(String view) throws Exception {
        return get("views/" + view).getJSONArray("rows");
    }

    static JSONArray apiRows(String view) throws Exception {
        return get("api-views/" + view).getJSONArray("rows");
    }

    /** The cells of one column, as text. */
    static String col(JSONArray rows, String label) {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < rows.length(); i++) {
            // opt gives null for a missing label, which prints as "null". Two rows render like
            // "[pc1, pc2]", the same form as List.toString.
            b.append(i == 0 ? "" : ", ").append(rows.getJSONObject(i).opt(label));
        }
        return b.append("]").toString();
    }

    static int status(String path, String user) throws Exception {
        // Unlike get, this does not assert 200. It is used to check refused or unknown requests.
        return HostTestSupport.call(host, "GET", "/api/" + path, user, null, null).statusCode();
    }

    // ------------------------------------------------------------------ one test per view family

    @Test
    public void overrideAuditListsEachOverriddenFileWithItsJustification() throws Exception {
        JSONArray rows = rows("OverrideAuditTemplate");
        // Only the two device events that carry a justification appear.
        assertEquals("[C:\\docs\\plan.docx, C:\\docs\\notes.docx]", col(rows, "FILE_PATH"));
        // "Others" shows the user's own comment
        assertEquals("[Approved by my manager, customer visit]", col(rows, "JUSTICATION_VALUE"));
        assertEquals("[smp.dlp.file.transfer, smp.dlp.file.transfer]", col(rows, "ResFileAudit.BOUNDARY_TYPE"));
        assertEquals("[pc1, pc1]", col(rows, "Resource.NAME"));

        // the dashboard card of the most overridden computers, within the picked time window
        assertEquals("[pc1]", col(rows("MostOverrideMachines"), "Resource.NAME"));
        // Both pc1 overrides are minutes old, so the window with id 1 still counts 2.
        JSONArray lastDay = rows("MostOverrideMachines?filterValueId=1");
        assertEquals("[2]", col(lastDay, "OverrideCount"));
        // the picked window is kept as the user's card filter
        assertEquals("1:1", value("UserParams", "PARAM_VALUE", "PARAM_NAME", "cardfilter.dlp-home.MostOverrideMachines"));
    }

    @Test
    public void endpointActivityListsEveryAuditedFileRendered() throws Exception {
        JSONArray rows = rows("EndpointActivityReport");
        // Every audited file, across all events written in start(), gives 12 rows.
        assertEquals(12, rows.length());
        JSONObject cards = find(rows, "FILE_PATH", "C:\\docs\\cards.xlsx");
        // Action 0 is rendered as blocked, action 3 as business override and action 7 as
        // false-positive override. The upload boundary comes from event type 8.
        assertEquals("smp.dlp.blocked", cards.get("ResFileAudit.EVENT_TYPE"));
        assertEquals("smp.dlp.file.upload", cards.get("ResFileAudit.BOUNDARY_TYPE"));
        assertEquals("cards.xlsx", cards.get("FILE_NAME"));
        assertEquals("Credit card", cards.get("DATARULE_NAME"));
        assertEquals("Financial", cards.get("DATACLASS_NAME"));
        assertEquals("smp.dlp.business.override", find(rows, "FILE_PATH", "C:\\docs\\plan.docx").get("ResFileAudit.EVENT_TYPE"));
        assertEquals("smp.dlp.fp.override", find(rows, "FILE_PATH", "C:\\docs\\cv.pdf").get("ResFileAudit.EVENT_TYPE"));
        // E-mail rows use the boundary value partner.example, and their file name is the
        // e-mail-body label.
        assertEquals("smp.dlp.transformer.email.body", find(rows, "ResFileAudit.BOUNDARY_VALUE", "partner.example").get("FILE_NAME"));

        assertEquals("[C:\\docs\\x.pdf]", col(rows("SensitiveEventsView?resourceId=" + pc2), "FILE_PATH"));
        // by default only allowed and self-overridden events, without e-mail
        assertEquals("[C:\\docs\\ok.txt, C:\\docs\\plan.docx, C:\\docs\\notes.docx, C:\\docs\\cv.pdf]",
                col(rows("SensitiveFileAudit"), "FILE_PATH"));
    }

    @Test
    public void networkRulesAndBoundariesCountTheirCustomGroups() throws Exception {
        JSONArray rules = rows("DlpNetworkRulesReport");
        // Rules are sorted by name. Each is counted once because policy 51 reaches only Finance.
        assertEquals("[Account number, Credit card]", col(rules, "DATARULE_NAME"));
        assertEquals("[1, 1]", col(rules, "CGCOUNT"));
        // Each boundary filter value is paired with its expected values. The values are sorted
        // before comparing because the view order is not asserted.
        String[][] categories = {{"webDomains", "[apps.example, intranet.example]"}, {"emailDomains", "[corp.example]"},
            {"networkPrinters", "[\\\\srv\\floor2]"}, {"products", "[Ledger Pro]"}, {"devices", "[USB\\DISK_1]"},
            {"usbPrinters", "[USBPRINT\\HP_1]"}};
        for (String[] c : categories) {
            JSONArray values = rows("DlpNetworkBoundaryReport?boundaryCategoryFilter=" + c[0]);
            List<String> sorted = new ArrayList<>();
            values.forEach(v -> sorted.add(((JSONObject) v).getString("VALUE")));
            Collections.sort(sorted);
            assertEquals(c[0], c[1], sorted.toString());
            assertEquals(1, values.getJSONObject(0).getInt("CGCOUNT"));
        }
        // Without boundaryCategoryFilter, the view answers 400.
        assertEquals(400, status("views/DlpNetworkBoundaryReport", null));
    }

    @Test
    public void falsePositiveViewsShowWhatWasOverriddenOrReported() throws Exception {
        JSONArray details = rows("CorpBoundaryFalsePositiveDetails");
        // pc1's cv.pdf (action 7) is a self override and pc2's x.pdf (action 4) is a reported
        // false positive.
        assertEquals("[pc1, pc2]", col(details, "Resource.NAME"));
        assertEquals("[smp.dlp.self.override, smp.dlp.report.fp]", col(details, "ResFPCorporateBoundary.OVERRIDE_TYPE"));
        JSONArray boundaries = rows("DlpCBfalsepositiveReport");
        assertEquals("[dropbox.example]", col(boundaries, "BOUNDARYVALUE"));
        // Both false-positive uploads went to dropbox.example, from two computers, so the count is
        // 2.
        assertEquals("[2]", col(boundaries, "RESOURCECOUNT"));
        JSONArray classes = rows("DlpDCfalsepositiveReport");
        assertEquals("[Credit card]", col(classes, "DATARULE"));
        // pc1's list.csv, with action 8, reported against Credit card, is the single
        // classification false positive.
        assertEquals("[1]", col(classes, "RESOURCECOUNT"));
        JSONArray report = rows("FalsePositiveReport");
        assertEquals("[Finance]", col(report, "Resource.NAME"));
        assertEquals("[2]", col(report, "FPCB"));
        assertEquals("[1]", col(report, "FPDC"));
        // a custom group out of the user's reach is refused
        assertEquals(400, status("views/CorpBoundaryFalsePositiveDetails?cgID=" + finance, "reader"));
    }

    @Test
    public void customGroupsAndTheirResources() throws Exception {
        JSONArray members = rows("DlpCGComputerSummary?customGroupId=" + finance);
        assertEquals("[pc1, pc2]", col(members, "Resource.NAME"));
        assertEquals("[dc.db.config.status.succeeded, dc.db.config.status.yet_to_apply]", col(members, "STATUS"));
        // Without a group filter the summary lists pc1, pc2, pc3 and pc9. mac1 is not in it.
        assertEquals("[pc1, pc2, pc3, pc9]", col(rows("DlpCGComputerSummary"), "Resource.NAME"));

        JSONArray groups = rows("CustomGroupDetailView?cid=" + pc1);
        assertEquals("[Finance]", col(groups, "Resource.NAME"));
        assertEquals("[6]", col(groups, "ResourcePolicy.STATUS_ID"));
        // Finance has two members. pc3's only group, Empty, has no DLP policy, so pc3 has no rows.
        assertEquals("[2]", col(groups, "system_count"));
        assertEquals(0, rows("CustomGroupDetailView?cid=" + pc3).length());

        JSONArray dataGroups = rows("DataGroupDetails");
        assertEquals("[PCI, PHI]", col(dataGroups, "DataGroup.DATAGROUP_NAME"));
        // Each data group is used by one policy.
        assertEquals("[1, 1]", col(dataGroups, "COUNT"));
        assertEquals("[1, 2]", col(dataGroups, "RULE_COUNT"));
    }

    @Test
    public void emailViewListsTheCustomersEmails() throws Exception {
        JSONArray mails = rows("DlpEmailReport");
        // pc1's two mails come back with actions 1 then 0. pc9's mail belongs to customer 2 and is
        // not listed.
        assertEquals("[bob@partner.example, bob@partner.example]", col(mails, "EMAIL_TO"));
        assertEquals("[<email_body>, <email_body>]", col(mails, "EventFiles.FILE_NAME"));
        assertEquals("[1, 0]", col(mails, "EVENT_TYPE"));
    }

    @Test
    public void scanSystemsShowWhichComputersAPolicyReaches() throws Exception {
        JSONArray systems = rows("DlpScanSystems");
        assertEquals("[pc1, pc2, pc3, pc9]", col(systems, "Resource.NAME"));
        JSONObject associated = systems.getJSONObject(0).getJSONObject("POLICY_ASSOCIATION");
        assertEquals("Associated", associated.get("PREFIX_TEXT"));
        assertEquals("color--green", associated.get("PREFIX_TEXT_CSS"));
        // Row 0 is pc1, reached by policy 51. Row 2 is pc3, which no policy reaches.
        assertEquals("Unassociated", systems.getJSONObject(2).getJSONObject("POLICY_ASSOCIATION").get("PREFIX_TEXT"));
    }

    @Test
    public void deployedPoliciesCountDataGroupsFalsePositivesAndComputers() throws Exception {
        JSONObject policy = rows("DLPDeployedPolicies").getJSONObject(0);
        assertEquals("Finance", policy.get("Resource.NAME"));
        assertEquals(2, policy.getInt("COUNT"));
        // 3 = 2 boundary false positives (cv.pdf, x.pdf) + 1 classification false positive
        // (list.csv).
        assertEquals(3, policy.getInt("FPCOUNT"));
        assertEquals(2, policy.getInt("COMPUTERCOUNT"));
        assertEquals(1, policy.getInt("COMPLETEDCOUNT"));
        assertEquals(1, rows("DLPDeployedPolicies").length());
        assertEquals("[PCI, PHI]", col(rows("DLPDeployedPoliciesForCG?customGroupId=" + finance), "DataGroup.DATAGROUP_NAME"));
        assertEquals(0, rows("DLPDeployedPoliciesForCG?customGroupId=" + empty).length());
        // A non-numeric group id is refused with 400.
        assertEquals(400, status("views/DLPDeployedPoliciesForCG?customGroupId=abc", null));
    }

    @Test
    public void apiViewsGoThroughTheViewController() throws Exception {
        JSONObject justification = get("api-views/OverrideAuditTemplate");
        // API views drop internal id columns such as FILE_ID and RESOURCE_ID.
        assertEquals(false, justification.getJSONArray("columns").toList().contains("FILE_ID"));
        // Unlike the web view, the API view shows the justification name "Others" rather than the
        // user's comment.
        assertEquals("[Approved by my manager, Others]", col(justification.getJSONArray("rows"), "JUSTICATION_VALUE"));
        JSONObject activity = get("api-views/EndpointActivityTemplate");
        assertEquals(false, activity.getJSONArray("columns").toList().contains("RESOURCE_ID"));
        assertEquals(12, activity.getJSONArray("rows").length());
        assertEquals("Credit card", activity.getJSONArray("rows").getJSONObject(0).get("CLASSIFICATION_RULE"));
        assertEquals("[Account number, Credit card]", col(apiRows("DlpNetworkRulesCv"), "DATARULE_NAME"));
        assertEquals("[dropbox.example]", col(apiRows("NetworkCbFpsCv"), "BOUNDARY_VALUE"));
        assertEquals("[Credit card]", col(apiRows("NetworkDcFpsCv"), "DATARULE"));
        assertEquals("[corp.example]", col(apiRows("NetworkEmailDomainsCv"), "EMAIL_DOMAIN"));
        assertEquals("[apps.example, intranet.example]", col(apiRows("NetworkWebDomainsCv"), "WEB_DOMAIN_VAL"));
        assertEquals("[Ledger Pro]", col(apiRows("NetworkProductsCv"), "PRODUCT_NAME"));
        assertEquals("[\\\\srv\\floor2]", col(apiRows("NetworkPrintersCv"), "PRINTER_NAME"));
        assertEquals("[USB\\DISK_1]", col(apiRows("NetworkDevicesCv"), "DEVICE_INSTANCE_PATH"));
        assertEquals("[USBPRINT\\HP_1]", col(apiRows("NetworkUsbPrinterCv"), "DEVICE_INSTANCE_PATH"));
        assertEquals("[1]", col(apiRows("NetworkUsbPrinterCv"), "CGCOUNT"));
        // The views answer 404 through the API path.
        assertEquals(404, status("api-views/DlpScanSystems", null));
    }

    @Test
    public void filtersListTheirValues() throws Exception {
        assertEquals("[Financial, Health]", labels("ruleClassFilter?viewID=1"));
        assertEquals("[1, 2]", values("ruleClassFilter?viewID=1"));
        // Categories come in the filter's own order, not sorted.
        assertEquals("[products, webDomains, emailDomains, networkPrinters, usbPrinters, devices]", values("boundaryCategoryFilter?viewID=1"));
        assertEquals("[16, 8, 5, 6, 1]", values("fpBoundaryTypeFilter?viewID=1"));
        assertEquals("[1, 2]", values("policyCompAssociationFilter?viewID=1"));
        // deleted justifications last, each part by name
        assertEquals("[Approved by my manager, Others, Required for my work, Shared with a trusted business partner, "
                + "The file does not contain sensitive data, Archived reason]", labels("justificationFilter?viewID=1"));
        // The viewID changes which options a filter offers. For example, view 18008 leaves
        // statuses 1 and 3 out.
        assertEquals("[0, 1, 4, 2, 3]", values("eventStatusFilter?viewID=1"));
        assertEquals("[0, 4, 2]", values("eventStatusFilter?viewID=18008"));
        assertEquals("[3, 0, 1, 2]", values("eventTypeFilter?viewID=1"));
        assertEquals("[3, 4, 0, 1, 2]", values("eventTypeFilter?viewID=18006"));
        assertEquals("[4, 0, 1, 2]", values("eventTypeFilter?viewID=18008"));
        // only groups a DLP policy targets, and only those the user reaches
        assertEquals("[Finance]", labels("customGroupFilter?viewID=1"));
        // The "reader" user reaches no group a DLP policy targets, so the list is empty rather
        // than refused.
        assertEquals("[]", get("filters/customGroupFilter?viewID=1", "reader").getJSONArray("values").toList().toString());
        // A filter without viewID, and an unknown filter name, both answer 404.
        assertEquals(404, status("filters/ruleClassFilter", null));
        assertEquals(404, status("filters/noSuchFilter?viewID=1", null));
    }

    static String values(String filter) throws Exception {
        return field(filter, "value");
    }

    static String labels(String filter) throws Exception {
        return field(filter, "label");
    }

    static String field(String filter, String name) throws Exception {
        // Each entry carries a value and a label. field collects one of them in order, as text.
        JSONArray values = get("filters/" + filter).getJSONArray("values");
        List<Object> list = new ArrayList<>();
        values.forEach(v -> list.add(((JSONObject) v).get(name)));
        return list.toString();
    }

    @Test
    public void dashboardCountsWhatTheTablesHold() throws Exception {
        JSONArray overrides = get("dashboard/graphs/sensitive_file_override").getJSONArray("list");
        assertEquals("[Approved by my manager, Others]", col(overrides, "name"));
        assertEquals("[1, 1]", col(overrides, "value"));
        // The second slice, Others, links to the activity list filtered by justification 5.
        assertEquals(true, overrides.getJSONObject(1).getString("actionLink").endsWith("justificationFilter=5"));
        JSONArray content = get("dashboard/graphs/sensitive_content_distribution").getJSONArray("list");
        assertEquals(5, find(content, "name", "Financial").getLong("value"));
        assertEquals(2, find(content, "name", "Custom Rules").getLong("value"));
        // Only Financial and Custom Rules appear. pc9's 9 files belong to customer 2.
        assertEquals(2, content.length());
        JSONArray events = get("dashboard/graphs/dlp_sensitive_events_count").getJSONArray("list");
        // not allowed, within the day limit, printers merged and last
        assertEquals("[smp.dlp.file.transfer, smp.dlp.file.upload, smp.dlp.email.upload, smp.dlp.file.print]", col(events, "name"));
        // Transfer 2 counts the two device overrides. Upload 4 counts cards, cv, list and pc2's
        // x.pdf, but not the allowed ok.txt or the 40-day-old file. E-mail 1 counts the action-0
        // mail and print 1 counts the print.
        assertEquals("[2, 4, 1, 1]", col(events, "value"));

        JSONArray feeds = get("dashboard/feeds?filterValue=all").getJSONArray("list");
        // The same 2 + 4 + 1 + 1 = 8 events, newest first.
        assertEquals(8, feeds.length());
        assertEquals("moderate", feeds.getJSONObject(0).get("severity"));   // blocked cards.xlsx, the newest
        assertEquals("critical", feeds.getJSONObject(1).get("severity"));   // business override
        assertEquals("webclient#/uems/dataleak-prevention/dlp-systems/detailedresource/" + pc1 + "/sensitiveevents",
                feeds.getJSONObject(0).get("link"));
        // web uploads: blocked, self override, reported (classification), reported (boundary)
        assertEquals("[moderate, critical, important, important]", col(get("dashboard/feeds?filterValue=8").getJSONArray("list"), "severity"));
        assertEquals(1, get("dashboard/feeds?filterValue=2").getJSONArray("list").length());

        JSONObject usage = get("dashboard/cg-deployments/" + finance);
        // The count of 2 comes from the data groups on the Finance policy. The reader's name
        // carries no count, and guest, who has no role, gets 204.
        assertEquals(2, usage.getInt("count"));
        assertEquals("dc.addon.endpoint_dlp (2)", usage.get("displayName"));
        assertEquals("DLPDeployedPoliciesForCG", usage.get("viewName"));
        assertEquals("dc.addon.endpoint_dlp", get("dashboard/cg-deployments/" + finance, "reader").get("displayName"));
        assertEquals(204, status("dashboard/cg-deployments/" + finance, "guest"));
    }

    static JSONObject find(JSONArray rows, String label, Object value) {
        for (int i = 0; i < rows.length(); i++) {
            // Uses equals, so the type must match as well: an Integer value never equals a Long
            // cell. A null value throws NullPointerException.
            if (value.equals(rows.getJSONObject(i).opt(label))) {
                return rows.getJSONObject(i);
            }
        }
        // The message lists all rows, to show what the view returned instead.
        throw new AssertionError("No row with " + label + "=" + value + " in " + rows);
    }

    // ------------------------------------------------------------------ rules the views rest on

    @Test
    public void filterParametersNarrowTheRows() throws Exception {
        // Only notes.docx used justification 5.
        assertEquals("[C:\\docs\\notes.docx]", col(rows("OverrideAuditTemplate?justificationFilter=5"), "FILE_PATH"));
        assertEquals(2, rows("OverrideAuditTemplate?eventTypeFilter=1").length());
        // Both override rows are device events (type 1), so filtering by type 0 leaves none. pc2
        // and the Empty group have no overrides.
        assertEquals(0, rows("OverrideAuditTemplate?eventTypeFilter=0").length());
        assertEquals(0, rows("OverrideAuditTemplate?resourceFilter=" + pc2).length());
        assertEquals(0, rows("OverrideAuditTemplate?customGroupFilter=" + empty).length());

        assertEquals(2, rows("EndpointActivityReport?eventTypeFilter=1").length());
        assertEquals(3, rows("EndpointActivityReport?eventTypeFilter=3").length());
        assertEquals(2, rows("EndpointActivityReport?eventStatusFilter=4").length());
        assertEquals("[C:\\docs\\cv.pdf]", col(rows("EndpointActivityReport?eventStatusFilter=2"), "FILE_PATH"));
        assertEquals(5, rows("EndpointActivityReport?eventStatusFilter=1").length());
        // Finance holds pc1 and pc2, giving pc1's 10 events plus pc2's one.
        assertEquals(11, rows("EndpointActivityReport?customGroupFilter=" + finance).length());

        assertEquals("[Account number]", col(rows("DlpNetworkRulesReport?ruleClassFilter=2"), "DATARULE_NAME"));
        assertEquals(0, rows("DlpDCfalsepositiveReport?ruleClassFilter=2").length());
        assertEquals(0, rows("DlpCBfalsepositiveReport?fpBoundaryTypeFilter=1").length());
        // Both boundary false positives are web uploads (type 8) on Finance members, so type 1
        // finds none.
        assertEquals(0, rows("CorpBoundaryFalsePositiveDetails?boundaryTypeID=1").length());
        assertEquals(2, rows("CorpBoundaryFalsePositiveDetails?boundaryTypeID=8&cgID=" + finance).length());
        // Association 1 gives the computers policy 51 reaches and association 2 gives the rest.
        assertEquals("[pc1, pc2]", col(rows("DlpScanSystems?policyCompAssociationFilter=1"), "Resource.NAME"));
        assertEquals("[pc3, pc9]", col(rows("DlpScanSystems?policyCompAssociationFilter=2"), "Resource.NAME"));
        assertEquals("[pc3]", col(rows("DlpScanSystems?cgID=" + empty), "Resource.NAME"));

        // API views: justificationmsg, actionfilter, ruleclass, boundarytype
        assertEquals("[customer visit]", col(apiRows("OverrideAuditTemplate?justificationmsg=Others"), "OVERRIDE_COMMENT"));
        assertEquals(3, apiRows("EndpointActivityTemplate?actionfilter=2").length());
        assertEquals("[Credit card]", col(apiRows("DlpNetworkRulesCv?ruleclass=Financial"), "DATARULE_NAME"));
        assertEquals(0, apiRows("NetworkDcFpsCv?ruleclass=Health").length());
        assertEquals(0, apiRows("NetworkCbFpsCv?boundarytype=1").length());
        assertEquals(1, apiRows("NetworkCbFpsCv?boundarytype=8").length());
    }

    // The customer criteria are checked by the view tests above: pc9 belongs to customer 2, and its e-mail (emailView...),
    // data group "Elsewhere" (customGroups...) and content and e-mail counts (dashboard...) stay out of customer 1's results.
}
