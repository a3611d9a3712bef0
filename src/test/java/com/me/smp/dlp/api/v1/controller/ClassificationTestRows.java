package com.me.smp.dlp.api.v1.controller;

import com.me.smp.examplehost.ExampleHost;
import com.me.smp.examplehost.HostTestSupport;

import java.net.http.HttpResponse;
import java.util.List;

/**
 * Test rows for the classification jobs (what the definitions sync would load) and small helpers:
 * classes 1 Personal / 2 Financial / 100 Custom Rules, countries 85 (the default) / 10 India /
 * 20 Canada, categories 11 (class 1) / 12 (class 2), regex rules 101 "Visa card" (category 12,
 * default 1 occurrence) and 102 "Indian passport" (category 11, default 5), and 1000000, the highest
 * predefined id ("Top rule", category 11, default 2).
 */
final class ClassificationTestRows {

    static final String DG = "/api/dlp/data-classification/data-group/";
    static final String DG_TYPE = "application/dataGroupDetail.v1+json";

    private ClassificationTestRows() {
    }

    static void insert() throws Exception {
        // Class 100 'Custom Rules' has no category in these rows.
        HostTestSupport.exec("INSERT INTO \"DataClass\" VALUES (1, 'Personal'), (2, 'Financial'), (100, 'Custom Rules')");
        HostTestSupport.exec("INSERT INTO \"Country\" VALUES (85, 'Default'), (10, 'India'), (20, 'Canada')");
        HostTestSupport.exec("INSERT INTO \"DataCategory\" VALUES (11, 'Passport numbers', 'Passports'), (12, 'Card numbers', 'Cards')");
        HostTestSupport.exec("INSERT INTO \"DataCategoryToClassRel\" VALUES (1, 11, 1), (2, 12, 2)");
        // Columns are id, name, description, rule type, sub-rule type, default occurrences,
        // LAST_MODIFIED and country. All three rules have LAST_MODIFIED 0.
        HostTestSupport.exec("INSERT INTO \"DataRules\" VALUES (101, 'Visa card', 'Visa', 0, 1, 1, 0, 85),"
                + " (102, 'Indian passport', 'Passport', 0, 1, 5, 0, 10), (1000000, 'Top rule', 'Top', 0, 1, 2, 0, 85)");
        // Rows are (relation id, category, rule), so 1000000 falls under category 11.
        HostTestSupport.exec("INSERT INTO \"DataCategoryToRuleRel\" VALUES (1, 12, 101), (2, 11, 102), (3, 11, 1000000)");
        HostTestSupport.exec("INSERT INTO \"RegexRules\" VALUES (1, 101, '4[0-9]{15}', 1), (2, 102, '[A-Z][0-9]{7}', 1), (3, 1000000, 'TOP[0-9]+', 1)");
    }

    /** The event codes written to the host's event log so far, oldest first. */
    static List<String> eventCodes() throws Exception {
        return HostTestSupport.rows("SELECT \"EVENT_CODE\" FROM \"EventLog\" ORDER BY \"EVENT_ID\"");
    }

    /** POST or PUT of a data group body {"dataGroupDetail":{...}}. */
    static HttpResponse<String> sendGroup(ExampleHost host, String method, String path, String user, String group) throws Exception {
        // Wraps the group, so {"dataGroupName":"Cards"} is sent as
        // {"dataGroupDetail":{"dataGroupName":"Cards"}}. The path is appended to DG.
        return HostTestSupport.call(host, method, DG + path, user, DG_TYPE, "{\"dataGroupDetail\":" + group + "}");
    }
}
