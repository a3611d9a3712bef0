/*
 * Tests for the DLP daily task, run by the host scheduler, using a fresh host for each test. The
 * setup seeds resource 101 with four file-audit events, aged 100, 95, 95 and 1 days. It also adds
 * an old e-mail event with a file, a justification linked through a business override, and keyword
 * and fingerprint files, of which only used.txt is referenced by a custom rule. Each test sets the
 * add-on status and the archive setting, then forces the schedule with runScheduleNow. It then
 * checks the rows that remain, the CSVs written or pruned under the archive directory, the stored
 * day count and the resource files that survive. stop() clears the applicable flag and stops the
 * host, so nothing carries over into the next test.
 */
package com.me.smp.dlp.core.tasks;

import static com.me.smp.examplehost.HostTestSupport.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.dlp.core.integration.HookFixtures;
import com.me.smp.examplehost.ExampleHost;
import com.me.smp.examplehost.HostDb;
import com.me.smp.examplehost.HostTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The host scheduler runs DlpDailyTask (schedule "DLPDailyTask", created at service start).
 */
public class DailyTaskJobsTest {

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000). It is used for the schedule period, for event
     * ages and for backdating CSV files.
     */
    private static final long DAY = 86400000L;
    private static final String TASK = "DLPDailyTask";
    private ExampleHost host;
    private Path archive;

    @Before
    public void start() throws Exception {
        host = HostTestSupport.startHost();
        // The setup never creates this directory, so a test can assert it stays absent when
        // nothing is archived.
        archive = HostDb.serverHome().resolve("archive");
        long now = System.currentTimeMillis();
        // All the events and the e-mail point at resource 101. Its name, pc-1, is the second
        // column of the archived CSV lines.
        exec("INSERT INTO \"Resource\" (\"RESOURCE_ID\", \"NAME\", \"RESOURCE_TYPE\", \"CUSTOMER_ID\") VALUES (101, 'pc-1', 1, 1)");
        // no event-audit setting: events are kept the default 90 days
        // two old events (allowed, overridden with justification), one old blocked event, one new event, one old e-mail
        event(1, 0, now - 100 * DAY);
        // Against the default 90 days, events 1, 2 and 3 are old and event 4 is new. Only event 4
        // survives the run. Of the old ones, only the allowed event 1 and the overridden event 2
        // are archived, and the blocked event 3 is deleted without a CSV line.
        event(2, 2, now - 95 * DAY);
        event(3, 1, now - 95 * DAY);
        event(4, 0, now - DAY);
        exec("INSERT INTO \"DLPJustification\" (\"JUSTICATION_ID\", \"JUSTICATION_VALUE\") VALUES (7, 'Business need')");
        // This links event 2 to justification 7. "Business need" then appears as the last column
        // of event 2's CSV line.
        exec("INSERT INTO \"ResBusinessOverride\" VALUES (2, 7, 'ok')");
        exec("INSERT INTO \"EmailDLP\" (\"EMAIL_DETAIL_ID\", \"RESOURCE_ID\", \"USER\", \"EMAIL_FROM\", \"EMAIL_TO\", \"EMAIL_SUBJECT\","
                + " \"EMAIL_SENT_TIME\", \"EVENT_TYPE\") VALUES (50, 101, 'ann', 'ann@a', 'bob@b', 'Q3', ?, 0)", now - 100 * DAY);
        // A file attached to e-mail 50, so that deleting the e-mail also has a dependent row to
        // handle.
        exec("INSERT INTO \"EventFiles\" (\"FILE_ID\", \"EMAIL_DETAIL_ID\", \"FILE_NAME\") VALUES (50, 50, 'q3.xlsx')");
        // keyword/fingerprint files: one used by a custom rule, two unused
        exec("INSERT INTO \"CustomDataRules\" (\"DATARULE_ID\", \"DATARULE_NAME\", \"DATASUB_RULE_TYPEID\", \"CUSTOMER_ID\") VALUES (900, 'kw', 2, 1)");
        // The stored path is built with the same keywordDir() string that the loop below uses for
        // used.txt. That match is what lets used.txt survive the cleanup while stale.txt and
        // old.fp are removed.
        exec("INSERT INTO \"CustomKeywordRules\" VALUES (901, 900, 0, ?)", keywordDir() + File.separator + "used.txt");
        for (String f : new String[]{keywordDir() + "/used.txt", keywordDir() + "/stale.txt", "client-data/1/dlp-resources/FingerPrintFiles/old.fp"}) {
            Path p = webapp().resolve(f);
            Files.createDirectories(p.getParent());
            // A one-byte file is enough, because only existence is checked.
            Files.write(p, new byte[]{1});
        }
    }

    @After
    public void stop() {
        // The applicable flag is set on a singleton by enableAddon, so it is reset here before the
        // next test's host starts.
        SecurityAddOnFlags.getInstance().setAddonApplicable("EndpointDLP", false);
        host.stop();
    }

    /** With archiving on: the enabled schedule's run archives, deletes, prunes CSVs and files, records the day count. */
    @Test
    public void dailyRunArchivesAndCleansUp() throws Exception {
        // The schedule exists from service start with a one-day period, but it stays disabled
        // until the add-on is enabled.
        assertEquals(DAY, ApiFactoryProvider.getSchedulerAPI().getSchedulePeriodMillis(TASK));
        assertEquals(Boolean.FALSE, ApiFactoryProvider.getSchedulerAPI().isSchedulerEnabled(TASK));
        enableAddon(1);
        assertEquals(Boolean.TRUE, ApiFactoryProvider.getSchedulerAPI().isSchedulerEnabled(TASK));
        archiveSetting(true);
        // With 5 days of retention, the 10-day-old customer-1 CSVs are pruned and the 2-day-old
        // one is kept. The customer-2 file survives although it is 10 days old, because its name
        // carries customer 2.
        Path oldCsv = csv("EventAuditData/EventAudit_1_01_01_2020_0.csv", 10);
        Path newCsv = csv("EventAuditData/EventAudit_1_01_01_2021_0.csv", 2);
        Path otherCustomer = csv("EmailAuditData/EmailAudit_2_01_01_2020_0.csv", 10);
        Path oldMail = csv("EmailAuditData/EmailAudit_1_01_01_2020_0.csv", 10);
        // more events than the limit, counted after the cleanup: the day count since the first policy is stored
        exec("INSERT INTO \"CustomerParams\" VALUES (1, '_dlp_fistPolicyCreationTime', ?)", String.valueOf(System.currentTimeMillis() - 3 * DAY - 1000));
        // The range function inserts 999,999 rows with ids 10,001 to 1,009,999, all stamped now,
        // so the cleanup keeps them. The offset above 10000 lets the check below filter them out
        // and see only the seeded events.
        exec("INSERT INTO \"ResFileAudit\" (\"FILE_AUDIT_ID\", \"RESOURCE_ID\", \"EVENT_TYPE\", \"EVENT_TIME\", \"BOUNDARY_TYPE\")"
                + " SELECT X + 10000, 101, 1, ?, 8 FROM SYSTEM_RANGE(1, 999999)", System.currentTimeMillis());

        // runScheduleNow runs the task and returns true, and the assertions that follow read its
        // results.
        assertTrue(ApiFactoryProvider.getSchedulerAPI().runScheduleNow(TASK));

        // Only event 4, one day old, remains of the seeded events.
        assertEquals(Collections.singletonList(4L), ids("SELECT \"FILE_AUDIT_ID\" FROM \"ResFileAudit\" WHERE \"FILE_AUDIT_ID\" < 10000"));
        assertEquals(0, ids("SELECT \"EMAIL_DETAIL_ID\" FROM \"EmailDLP\"").size());
        // csvLines ignores the pre-made CSVs because they are backdated, and it picks the single
        // file written during this run.
        List<String> events = csvLines("EventAuditData", "EventAudit_1_");
        assertEquals(2, events.size());
        // Event 1's line starts with the id, the resource name, the user, the boundary label for
        // type 8 and the site. It ends with the status, the file name and "--" when there is no
        // justification.
        assertTrue(events.get(0), events.get(0).startsWith("1,pc-1,ann,File Upload,site-1,") && events.get(0).endsWith(",Allowed,f1.docx,--"));
        assertTrue(events.get(1), events.get(1).endsWith(",Business Override,f2.docx,Business need"));
        List<String> mails = csvLines("EmailAuditData", "EmailAudit_1_");
        assertEquals(1, mails.size());
        assertTrue(mails.get(0), mails.get(0).startsWith("50,pc-1,Q3,ann,"));
        // Old CSVs of customer 1 are pruned for both the event and the e-mail archives.
        assertFalse(Files.exists(oldCsv));
        assertFalse(Files.exists(oldMail));
        assertTrue(Files.exists(newCsv));
        assertTrue(Files.exists(otherCustomer));
        // Read back from CustomerParams for customer 1.
        assertEquals("3", param("_dlp_limitReachedDayCount"));
        // Referenced by custom rule 901, so it is kept. The unreferenced keyword file and the
        // fingerprint file are deleted.
        assertTrue(Files.exists(webapp().resolve(keywordDir() + "/used.txt")));
        assertFalse(Files.exists(webapp().resolve(keywordDir() + "/stale.txt")));
        assertFalse(Files.exists(webapp().resolve("client-data/1/dlp-resources/FingerPrintFiles/old.fp")));
    }

    /** Archive off: old rows are only deleted, no CSV is written; below the event limit no day count is stored. */
    @Test
    public void archiveOffOnlyDeletes() throws Exception {
        enableAddon(1);
        archiveSetting(false);
        // Exactly 3 days, but only the four seeded events exist, which is below the limit. No day
        // count is stored.
        exec("INSERT INTO \"CustomerParams\" VALUES (1, '_dlp_fistPolicyCreationTime', ?)", String.valueOf(System.currentTimeMillis() - 3 * DAY));

        assertTrue(ApiFactoryProvider.getSchedulerAPI().runScheduleNow(TASK));

        // With archiving off, the three old events and the old e-mail are still deleted.
        assertEquals(Collections.singletonList(4L), ids("SELECT \"FILE_AUDIT_ID\" FROM \"ResFileAudit\""));
        assertEquals(0, ids("SELECT \"EMAIL_DETAIL_ID\" FROM \"EmailDLP\"").size());
        // Not even the directory is created when archiving is off.
        assertFalse(Files.exists(archive));
        assertEquals(null, param("_dlp_limitReachedDayCount"));
        assertFalse(Files.exists(webapp().resolve(keywordDir() + "/stale.txt")));
    }

    /** While the add-on is disabled the schedule is off, and even a forced run changes nothing. */
    @Test
    public void disabledAddonRunsNothing() throws Exception {
        // Enabling first and then disabling moves the schedule from enabled to disabled through
        // the add-on status, which is the state this test checks.
        enableAddon(1);
        enableAddon(0);
        assertEquals(Boolean.FALSE, ApiFactoryProvider.getSchedulerAPI().isSchedulerEnabled(TASK));
        archiveSetting(true);

        // The forced run still reports true, but the assertions show it changed no rows or files.
        assertTrue(ApiFactoryProvider.getSchedulerAPI().runScheduleNow(TASK));

        // All four events, the e-mail and stale.txt are untouched, and no archive directory
        // exists.
        assertEquals(4, ids("SELECT \"FILE_AUDIT_ID\" FROM \"ResFileAudit\"").size());
        assertEquals(1, ids("SELECT \"EMAIL_DETAIL_ID\" FROM \"EmailDLP\"").size());
        assertFalse(Files.exists(archive));
        assertTrue(Files.exists(webapp().resolve(keywordDir() + "/stale.txt")));
    }

    // ------------------------------------------------------------------------------------------

    /** The add-on is applicable (test-only flag); its status is changed through the host's add-on framework. */
    private static void enableAddon(int status) {
        // The add-on must be applicable before its status can be changed. Status 1 enables the
        // schedule and status 0 disables it, as the tests show.
        SecurityAddOnFlags.getInstance().setAddonApplicable("EndpointDLP", true);
        assertTrue(new SecurityAddonHandlerUtil().updateAddOnStatus(status, Collections.singletonList("EndpointDLP")));
    }

    /** Archive settings (module 3) of customer 1 through the host's DLP meta-data API: CSVs under archive, kept 5 days. */
    private void archiveSetting(boolean on) throws Exception {
        HashMap<String, Object> settings = new HashMap<>();
        settings.put("moduleId", 3);
        settings.put("customerID", 1L);
        settings.put("isEnabled", on);
        settings.put("daysToRetain", 5);
        settings.put("path", archive.toString());
        // The settings for customer 1 point at the per-test archive directory, with 5 days of
        // retention, which is what the CSV ages above are measured against.
        DLPApiFactoryProvider.getDLPMetaDataApi().addupdateArchiveSetting(settings);
    }

    private static String keywordDir() {
        // Built with File.separator so that the string matches the path stored in
        // CustomKeywordRules on any platform.
        return "client-data" + File.separator + "1" + File.separator + "dlp-resources" + File.separator + "KeywordFiles";
    }

    private static Path webapp() {
        return HostDb.serverHome().resolve("webapps").resolve(DCMetaDataUtil.WEBAPP_NAME);
    }

    private static void event(long id, int type, long time) throws Exception {
        // The insert is positional: id, resource 101, user 'ann', event type, time, boundary type
        // 8 and the value site-<id>. The attached file is named f<id>.docx, with the same id as
        // the event.
        exec("INSERT INTO \"ResFileAudit\" VALUES (?, 101, 'ann', ?, ?, 8, ?)", id, type, time, "site-" + id);
        exec("INSERT INTO \"EventFiles\" (\"FILE_ID\", \"FILE_AUDIT_ID\", \"FILE_NAME\") VALUES (?, ?, ?)", id, id, "f" + id + ".docx");
    }

    private Path csv(String name, int daysOld) throws Exception {
        Path p = archive.resolve(name);
        Files.createDirectories(p.getParent());
        // The content is irrelevant. Only the modification time matters for pruning.
        Files.write(p, "x\n".getBytes());
        // setLastModified returns false if the file system refuses the change. Asserting the
        // result keeps a refused change from silently making the file look new.
        assertTrue(p.toFile().setLastModified(System.currentTimeMillis() - daysOld * DAY));
        return p;
    }

    private List<String> csvLines(String dir, String prefix) throws Exception {
        try (Stream<Path> files = Files.list(archive.resolve(dir))) {
            // Pre-made files are backdated by at least 2 days, so only files written during the
            // run pass the one-day freshness filter.
            List<Path> written = files.filter(p -> p.getFileName().toString().startsWith(prefix)
                    && p.toFile().lastModified() > System.currentTimeMillis() - DAY).collect(Collectors.toList());
            // Exactly one new file per prefix is expected, and the message lists the candidates if
            // not.
            assertEquals(written.toString(), 1, written.size());
            return Files.readAllLines(written.get(0));
        }
    }

    private static String param(String name) throws Exception {
        return HookFixtures.customerParam(name);
    }

    private static List<Long> ids(String query) throws Exception {
        // The rows come back as text and are parsed to Long and sorted numerically, so comparisons
        // don't depend on database order.
        return HostTestSupport.rows(query).stream().map(Long::valueOf).sorted().collect(Collectors.toList());
    }
}
