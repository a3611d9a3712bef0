/*
 * Drives the DLP settings endpoints of one shared example host over HTTP: justifications, consent,
 * audit/archive and notification mail. It checks the answers, the database rows, the event log and
 * the JSON files written for the agents under dlp-resources/dlp-globalsettings. start builds the
 * host and the all-computers custom group once, and every test works on customer 1 in the same
 * database, so each test sees what earlier ones saved. Successful calls go through ok, whose
 * result is used as the parsed body; expected failures go through assertError with a status and an
 * error code.
 */
package com.me.smp.dlp.api.v1.controller;

import static com.me.smp.examplehost.HostTestSupport.assertError;
import static com.me.smp.examplehost.HostTestSupport.call;
import static com.me.smp.examplehost.HostTestSupport.ok;
import static com.me.smp.examplehost.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.me.dc.customgroup.core.SoMCustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.smp.examplehost.ExampleHost;
import com.me.smp.examplehost.HostDb;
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

/** Settings jobs (justifications, consent, audit/archive, notification) over HTTP through the example host. */
public class DlpSettingsJobsTest {

    /**
     * Versioned content types each settings PUT sends in its header.
     */
    private static final String AUDIT = "application/auditSettings.v1+json";
    private static final String CONSENT = "application/consentSettings.v1+json";
    private static final String NOTIFICATION = "application/notificationSettings.v1+json";
    private static ExampleHost host;
    /**
     * Resource id of the group notification mail settings are stored against, compared with the
     * AuditSettingEmail row.
     */
    private static long allComputers;
    private static Path settingsDir;

    @BeforeClass
    public static void start() throws Exception {
        host = HostTestSupport.startHost();
        // The host's "all managed computers" group, which notification mail settings are tied to.
        allComputers = SoMCustomGroupCoreUtil.addCustomGroup("All Computers", 10, 1, 1L, 1L, List.of());
        // Folder where the agents' global and consent settings files appear.
        settingsDir = Path.of(DCMetaDataUtil.getInstance().getClientDataDir(1L)).resolve("dlp-resources/dlp-globalsettings");
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    /** Replacing a justification's text gives it a new id; switching one off drops it; the agents' settings file follows. */
    @Test
    public void justificationsAreReplacedOrSwitchedOffAndTheSettingsFileFollows() throws Exception {
        // Id 2 gets a new text while staying active with updateType 0; the answer carries the id
        // that now holds the text.
        JSONObject replaced = ok(justification(null, 2, "Needed for an audit", 1, 0)).getJSONObject("justificationSettings");
        long newId = replaced.getLong("justificationID");
        // A changed text gets a new id, so the old id no longer names it.
        assertNotEquals(2L, newId);
        // Id 4 is switched off (isActive 0, updateType 1) even though a text is sent.
        ok(justification(null, 4, "The file does not contain sensitive data", 0, 1));
        // a switch needs no text
        ok(call(host, "PUT", "/api/dlp/settings/justification-settings/5", null, "application/justificationSettings.v1+json",
                "{\"justificationSettings\":{\"isActive\":0,\"updateType\":1}}"));

        // The global settings file as id -> text, holding only the active justifications.
        JSONObject active = justificationsInSettingsFile();
        assertEquals("Needed for an audit", active.getString(String.valueOf(newId)));
        assertFalse(active.has("2"));
        assertFalse(active.has("4"));
        assertFalse(active.has("5"));
        // Row 2 is flagged deleted and kept, which is what lets a later edit take its text back.
        assertEquals(List.of("1"), rows("SELECT \"IS_DELETED\" FROM \"DLPJustification\" WHERE \"JUSTICATION_ID\" = 2"));
        // A switched-off justification keeps its row and is only marked inactive.
        assertEquals(List.of("0"), rows("SELECT \"IS_ACTIVE\" FROM \"DLPJustification\" WHERE \"JUSTICATION_ID\" = 4"));
        // The change is logged once under code 40018, with the new text at the end of the remarks.
        assertEquals(1, rows("SELECT \"EVENT_ID\" FROM \"EventLog\" WHERE \"EVENT_CODE\" = 40018 AND \"REMARKS\" LIKE '%Needed for an audit'").size());
    }

    /** Only a user with All_Managed_Computer and DLP_Admin may edit; a live duplicate is refused, a deleted text is taken back. */
    @Test
    public void justificationEditNeedsBothRolesAndRefusesALiveDuplicate() throws Exception {
        // The reader lacks the required roles and gets 401; the row's text must stay as it was.
        assertError(justification("reader", 1, "Reader text", 1, 0), 401, "UAC_UNAUTHORIZED");
        assertEquals(List.of("Required for my work"), rows("SELECT \"JUSTICATION_VALUE\" FROM \"DLPJustification\" WHERE \"JUSTICATION_ID\" = 1"));
        // The text "Others" is refused, while the attempt still writes an event with code 40019.
        assertError(justification(null, 1, "Others", 1, 0), 400, "INVALID_DATA");
        // An id that does not exist is refused with the same error as a refused text.
        assertError(justification(null, 999, "Anything", 1, 0), 400, "INVALID_DATA");
        assertEquals(1, rows("SELECT \"EVENT_ID\" FROM \"EventLog\" WHERE \"EVENT_CODE\" = 40019 AND \"REMARKS\" LIKE '%Others'").size());

        // Gives id 1 a new text, which yields a new id and flags row 1 deleted, setting up the
        // revival below.
        long renamed = ok(justification(null, 1, "Required for the project", 1, 0)).getJSONObject("justificationSettings").getLong("justificationID");
        // The old text of id 1 is now deleted, so giving it to id 3 revives row 1 instead of adding one.
        long revived = ok(justification(null, 3, "Required for my work", 1, 0)).getJSONObject("justificationSettings").getLong("justificationID");
        assertEquals(1L, revived);
        JSONObject active = justificationsInSettingsFile();
        assertEquals("Required for my work", active.getString("1"));
        assertEquals("Required for the project", active.getString(String.valueOf(renamed)));
        // Id 3 gave up its text to row 1, so it is no longer among the active ones.
        assertFalse(active.has("3"));
    }

    /** Consent (browser extension, e-mail audit, archive) is stored, read back and written for the agents; only All_Managed_Computer may use it. */
    @Test
    public void consentSettingsAreSavedAndWrittenForTheAgents() throws Exception {
        // Browser extension and archive consent on, e-mail audit consent off.
        ok(call(host, "PUT", "/api/dlp/settings/consent-settings/1", null, CONSENT,
                "{\"consentSettings\":{\"installBrowserExt\":1,\"emailAuditConsent\":0,\"archiveConsent\":1}}"));

        JSONObject consent = ok(call(host, "GET", "/api/dlp/settings/consent-settings/1", null, null, null)).getJSONObject("consentSettings");
        assertEquals(1, consent.getInt("installBrowserExt"));
        assertEquals(0, consent.getInt("emailAuditConsent"));
        assertEquals(1, consent.getInt("archiveConsent"));
        // archiveConsent 1 switches archiving on in the audit settings as well.
        assertTrue(ok(call(host, "GET", "/api/dlp/settings/audit-settings/1", null, null, null)).getJSONObject("auditsetting").getBoolean("isArchiveEnabled"));
        // The consent file the agents read reflects the saved values.
        JSONObject file = new JSONObject(Files.readString(settingsDir.resolve("dlp-consentsetting.json")));
        assertEquals(1, file.getInt("installBrowserExt"));
        assertEquals(0, file.getInt("emailAuditConsent"));
        // The customer meta-data file must list the consent settings entry so agents are told of
        // it.
        assertTrue(Files.readString(Path.of(DCMetaDataUtil.getInstance().getClientDataDir(1L)).resolve("customer-meta-data.xml")).contains("dlp-consent-settings"));

        // Unlike the justification edit (401), a reader here gets 403.
        assertEquals(403, call(host, "PUT", "/api/dlp/settings/consent-settings/1", "reader", CONSENT,
                "{\"consentSettings\":{\"installBrowserExt\":0,\"emailAuditConsent\":0,\"archiveConsent\":0}}").statusCode());
        // Only customer 1 exists, so customer id 2 is refused.
        assertError(call(host, "GET", "/api/dlp/settings/consent-settings/2", null, null, null), 400, "INVALID_DATA");
    }

    /** Audit and archive settings are stored, read back and written into the agents' global settings. */
    @Test
    public void auditSettingsAreSavedAndWrittenForTheAgents() throws Exception {
        // A temporary folder, outside the server home, so the archive path check passes;
        // deleteOnExit removes it only if it is still empty.
        Path archive = Files.createTempDirectory("dlp-archive");
        archive.toFile().deleteOnExit();
        JSONObject saved = ok(call(host, "PUT", "/api/dlp/settings/audit-settings/1", null, AUDIT, audit(true, archive.toString())));
        // The answer echoes the customer id from the URL, here 1.
        assertEquals(1, saved.getJSONObject("auditsetting").getLong("customerID"));

        JSONObject read = ok(call(host, "GET", "/api/dlp/settings/audit-settings/1", null, null, null)).getJSONObject("auditsetting");
        assertFalse(read.getBoolean("isAuditReportEnabled"));
        // The values read back are the fixed ones audit() sends: 45, 3600, 120 and 30.
        assertEquals(45, read.getInt("daysToRetailAuditData"));
        assertEquals(3600, read.getInt("eventDataTimePeriod"));
        assertEquals(120, read.getInt("delayInterval"));
        assertTrue(read.getBoolean("isArchiveEnabled"));
        assertEquals(30, read.getInt("daysToRetainArchivedFiles"));
        assertEquals(archive.toString(), read.getString("archivePath"));
        // The agents' file uses other keys for the same values: daysToRetailAuditData becomes
        // daysToRetain and eventDataTimePeriod becomes data_collection_interval.
        JSONObject global = new JSONObject(Files.readString(settingsDir.resolve("dlp-globalsetting.json")));
        assertFalse(global.getBoolean("is_report_enabled"));
        assertEquals(45, global.getInt("daysToRetain"));
        assertEquals(3600, global.getInt("data_collection_interval"));
        assertEquals(120, global.getInt("delayInterval"));
        // A customer id other than 1 is refused for reads, as with consent.
        assertError(call(host, "GET", "/api/dlp/settings/audit-settings/7", null, null, null), 400, "INVALID_DATA");
    }

    /** An archive path inside the server's own folder is refused while archiving is on, for audit and for consent settings. */
    @Test
    public void archivePathInsideTheServerFolderIsRefused() throws Exception {
        // A folder under the server home's conf directory, one the server refuses for archives.
        String restricted = HostDb.serverHome().resolve("conf").resolve("archive").toString();
        assertError(call(host, "PUT", "/api/dlp/settings/audit-settings/1", null, AUDIT, audit(true, restricted)), 401, "UAC_UNAUTHORIZED");
        // The refused save must not have stored the path.
        assertFalse(restricted.equals(auditSetting().getString("archivePath")));

        // With archiving off the path is not checked; switching archiving on through consent then refuses it.
        ok(call(host, "PUT", "/api/dlp/settings/audit-settings/1", null, AUDIT, audit(false, restricted)));
        // With archiving off the path was stored unchecked, so it is now what consent would switch
        // on.
        assertEquals(restricted, auditSetting().getString("archivePath"));
        assertError(call(host, "PUT", "/api/dlp/settings/consent-settings/1", null, CONSENT,
                "{\"consentSettings\":{\"installBrowserExt\":1,\"emailAuditConsent\":1,\"archiveConsent\":1}}"), 417, "INCORRECT_REQUEST_DATA");
        // The refused consent must not switch archiving on.
        assertFalse(auditSetting().getBoolean("isArchiveEnabled"));

        // The default archive folder under the server home stays allowed.
        String defaultPath = HostDb.serverHome().toRealPath().resolve("DLPArchive").toString();
        ok(call(host, "PUT", "/api/dlp/settings/audit-settings/1", null, AUDIT, audit(true, defaultPath)));
        assertTrue(auditSetting().getBoolean("isArchiveEnabled"));
    }

    /** The sensitive-event notification mail ids are stored for the all-computers group and replaced on the next save. */
    @Test
    public void notificationMailIdsAreSavedAndReplaced() throws Exception {
        // Before any save the mail ids read back as an empty string.
        assertEquals("", notification().getString("mailIds"));
        // saved first without mail ids: no e-mail row, which the next save adds
        ok(call(host, "PUT", "/api/dlp/settings/notification-settings/1", null, NOTIFICATION, "{\"notificationSettings\":{\"mailIds\":\"\"}}"));
        assertEquals("", notification().getString("mailIds"));
        ok(call(host, "PUT", "/api/dlp/settings/notification-settings/1", null, NOTIFICATION, "{\"notificationSettings\":{\"mailIds\":\"a@corp.example,b@corp.example\"}}"));
        assertEquals("a@corp.example,b@corp.example", notification().getString("mailIds"));
        // A second save replaces the earlier list rather than adding to it.
        ok(call(host, "PUT", "/api/dlp/settings/notification-settings/1", null, NOTIFICATION, "{\"notificationSettings\":{\"mailIds\":\"c@corp.example\"}}"));
        assertEquals("c@corp.example", notification().getString("mailIds"));
        // Exactly one e-mail row exists after all saves, tied to the all-computers group, so each
        // save updates that row.
        assertEquals(List.of(String.valueOf(allComputers)), rows("SELECT \"RESOURCE_ID\" FROM \"AuditSettingEmail\""));
        // more mail ids than the column holds: the failed save is answered as a failure
        assertError(call(host, "PUT", "/api/dlp/settings/notification-settings/1", null, NOTIFICATION, "{\"notificationSettings\":{\"mailIds\":\""
                + "d@corp.example,".repeat(300) + "\"}}"), 500, "INTERNAL_ERROR");
    }

    // ---------------------------------------------------------------- helpers

    private static HttpResponse<String> justification(String user, long id, String text, int active, int updateType) throws Exception {
        // The text is placed into the JSON as it is, with no escaping; a null user is answered as
        // the default admin.
        return call(host, "PUT", "/api/dlp/settings/justification-settings/" + id, user, "application/justificationSettings.v1+json", "{\"justificationSettings\":{\"justificationVal\":\""
                + text + "\",\"isActive\":" + active + ",\"updateType\":" + updateType + "}}");
    }

    /** The active justifications the agents get, id -> text. */
    private static JSONObject justificationsInSettingsFile() throws Exception {
        // Later entries with the same id overwrite earlier ones in the map; the caller then checks
        // presence with has().
        JSONArray list = new JSONObject(Files.readString(settingsDir.resolve("dlp-globalsetting.json"))).getJSONArray("justificationInfo");
        JSONObject byId = new JSONObject();
        for (int i = 0; i < list.length(); i++) {
            byId.put(String.valueOf(list.getJSONObject(i).getLong("justificationID")), list.getJSONObject(i).getString("justificationVal"));
        }
        return byId;
    }

    /**
     * Every field but the archive flag and path is fixed; JSONObject.quote escapes the path so
     * backslashes of Windows paths stay valid JSON.
     */
    private static String audit(boolean archive, String path) {
        return "{\"auditsetting\":{\"isAuditReportEnabled\":false,\"daysToRetailAuditData\":45,\"eventDataTimePeriod\":3600,\"delayInterval\":120,"
                + "\"isArchiveEnabled\":" + archive + ",\"daysToRetainArchivedFiles\":30,\"archivePath\":" + JSONObject.quote(path) + "}}";
    }

    /**
     * Reads the current audit settings of customer 1 as the default user, failing the test unless
     * the call succeeds.
     */
    private static JSONObject auditSetting() throws Exception {
        return ok(call(host, "GET", "/api/dlp/settings/audit-settings/1", null, null, null)).getJSONObject("auditsetting");
    }

    private static JSONObject notification() throws Exception {
        return ok(call(host, "GET", "/api/dlp/settings/notification-settings/1", null, null, null)).getJSONObject("notificationSettings");
    }
}
