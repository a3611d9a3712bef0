package com.me.smp.dlp.api.v1.controller;

import com.me.smp.examplehost.ExampleHost;
import com.me.smp.examplehost.HostDb;
import com.me.smp.examplehost.HostTestSupport;

import java.net.http.HttpResponse;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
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
        HostDb.withConnection(true, c -> {
            try (Statement s = c.createStatement()) {
                s.executeUpdate("INSERT INTO \"DataClass\" VALUES (1, 'Personal'), (2, 'Financial'), (100, 'Custom Rules')");
                s.executeUpdate("INSERT INTO \"Country\" VALUES (85, 'Default'), (10, 'India'), (20, 'Canada')");
                s.executeUpdate("INSERT INTO \"DataCategory\" VALUES (11, 'Passport numbers', 'Passports'), (12, 'Card numbers', 'Cards')");
                s.executeUpdate("INSERT INTO \"DataCategoryToClassRel\" VALUES (1, 11, 1), (2, 12, 2)");
                s.executeUpdate("INSERT INTO \"DataRules\" VALUES (101, 'Visa card', 'Visa', 0, 1, 1, 0, 85),"
                        + " (102, 'Indian passport', 'Passport', 0, 1, 5, 0, 10), (1000000, 'Top rule', 'Top', 0, 1, 2, 0, 85)");
                s.executeUpdate("INSERT INTO \"DataCategoryToRuleRel\" VALUES (1, 12, 101), (2, 11, 102), (3, 11, 1000000)");
                s.executeUpdate("INSERT INTO \"RegexRules\" VALUES (1, 101, '4[0-9]{15}', 1), (2, 102, '[A-Z][0-9]{7}', 1), (3, 1000000, 'TOP[0-9]+', 1)");
            }
            return null;
        });
    }

    /** The values of the first column of a query's rows. */
    static List<Object> column(String sql, Object... args) throws Exception {
        return HostDb.withConnection(false, c -> {
            try (PreparedStatement p = c.prepareStatement(sql)) {
                for (int i = 0; i < args.length; i++) {
                    p.setObject(i + 1, args[i]);
                }
                List<Object> values = new ArrayList<>();
                try (ResultSet rs = p.executeQuery()) {
                    while (rs.next()) {
                        values.add(rs.getObject(1));
                    }
                }
                return values;
            }
        });
    }

    /** The event codes written to the host's event log so far, oldest first. */
    static List<Object> eventCodes() throws Exception {
        return column("SELECT \"EVENT_CODE\" FROM \"EventLog\" ORDER BY \"EVENT_ID\"");
    }

    /** POST or PUT of a data group body {"dataGroupDetail":{...}}. */
    static HttpResponse<String> sendGroup(ExampleHost host, String method, String path, String user, String group) throws Exception {
        return HostTestSupport.call(host, method, DG + path, user, DG_TYPE, "{\"dataGroupDetail\":" + group + "}");
    }
}
