/*
 * Runs the data-classification definitions sync end to end against a freshly started example host
 * and checks the outcome through the REST API and direct SQL. Each test first gets a version-1 set
 * of files from start(): dump writes a gzipped, PC1-encrypted SQL file and returns its SHA-256;
 * meta and crs build the XML rows; publish writes the meta XML and then the CRS file that carries
 * its checksum. A test then runs the sync through the scheduler, through syncDefinitions, or
 * through a host restart, and compares tables, stored meta rows, files and the update-in-progress
 * flag. The fields host and definitions are shared by the helpers, and host is replaced whenever a
 * test restarts the server.
 */
package com.me.smp.dataclassengine.api.v1.service;

import static com.me.smp.examplehost.HostTestSupport.exec;
import static com.me.smp.examplehost.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.sym.server.patch.util.PC1_InputStream;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.dataclassengine.core.handler.DlpSyncHandler;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.filehandling.DLPMetaDataUtil;
import com.me.smp.dlp.core.util.DlpParamUtil;
import com.me.smp.examplehost.ExampleHost;
import com.me.smp.examplehost.HostDb;
import com.me.smp.examplehost.HostTestSupport;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The data-classification definitions sync run by its schedule (DlpConstants.DLP_CRAWLER_SYNC_TASK,
 * through the host scheduler) and at start-up after an interrupted update, from a definitions folder
 * under the server home (the settings' default): a CRS file, the definitions meta XML and PC1-encrypted,
 * gzipped SQL dumps. Version 1 lists one dump twice, as the full SQL and as the first diff.
 */
public class DefinitionsSyncJobsTest {

    /**
     * meta derives DEFINITION_VERSION by removing every non-digit from the file name, so V1 yields
     * version "1" and V2 yields "2".
     */
    private static final String V1 = "data-classifications-1.sql.gz.enc";
    private static final String V2 = "data-classifications-2.sql.gz.enc";
    /**
     * Loads categories 11 and 12, rules 101 and 102 and one regex for each rule. The names and the
     * regex "4[0-9]{15}" that the tests assert after a version-1 sync come from here.
     */
    private static final String FULL_V1 = "INSERT INTO \"DataClass\" (\"DATACLASS_ID\", \"DATACLASS_NAME\") VALUES (1, 'Personal'), (2, 'Financial');\n"
            + "INSERT INTO \"Country\" (\"COUNTRY_ID\", \"COUNTRY_NAME\") VALUES (85, 'Default'), (10, 'India');\n"
            + "INSERT INTO \"DataCategory\" (\"DATACATEGORY_ID\", \"DATACATEGORY_NAME\", \"DESCRIPTION\") VALUES (11, 'Passport numbers', 'Passports'), (12, 'Card numbers', 'Cards; debit and credit');\n"
            + "INSERT INTO \"DataCategoryToClassRel\" VALUES (1, 11, 1), (2, 12, 2);\n"
            + "INSERT INTO \"DataRules\" (\"DATARULE_ID\", \"DATARULE_NAME\", \"DATARULE_DESCRIPTION\", \"RULE_TYPE\", \"DATASUB_RULE_TYPEID\","
            + " \"NO_OF_OCCURRENCES\", \"LAST_MODIFIED\", \"COUNTRY_ID\") VALUES (101, 'Visa card', 'Visa', 0, 1, 1, 1, 85), (102, 'Indian passport', 'Passport', 0, 1, 5, 1, 10);\n"
            + "INSERT INTO \"DataCategoryToRuleRel\" VALUES (1, 12, 101), (2, 11, 102);\n"
            + "INSERT INTO \"RegexRules\" VALUES (1, 101, '4[0-9]{15}', 1), (2, 102, '[A-Z][0-9]{7}', 1);\n";
    /**
     * Touches only rule 101 and regex 1, which belongs to rule 101. A data group built on rule 101
     * should therefore change, while one built only on rule 102 should not.
     */
    private static final String DIFF_V2 = "-- rule 101 renamed, its pattern widened\n"
            + "UPDATE \"DataRules\" SET \"DATARULE_NAME\" = 'Visa credit card', \"LAST_MODIFIED\" = 2 WHERE \"DATARULE_ID\" = 101;\n"
            + "UPDATE \"RegexRules\" SET \"REGEX_VALUE\" = '4[0-9]{12}([0-9]{3})?' WHERE \"REGEX_ID\" = 1;\n";

    /**
     * Reassigned by interruptAndRestart, so stop() always stops the host that is currently
     * running.
     */
    private ExampleHost host;
    private Path definitions;

    @Before
    public void start() throws Exception {
        host = HostTestSupport.startHost();
        definitions = HostDb.serverHome().resolve("dlp-definitions");
        // The dump has to exist before publish, because every meta row needs the dump's checksum.
        String sha = dump(V1, FULL_V1);
        // Both rows point at the same V1 file: id 1 as the full SQL and id 2 as a diff. The stored
        // DefinitionMetaData row the tests expect afterwards is the one with id 2.
        publish(1, meta(1, V1, sha, false) + meta(2, V1, sha, true));
    }

    @After
    public void stop() throws Exception {
        // The host is stopped first, so no sync is still reading the working files when they are
        // deleted.
        host.stop();
        // populateSql leaves its working files in the process's working directory
        for (String name : new String[]{V1, V2}) {
            Files.deleteIfExists(Paths.get(name + "_decrypted"));
            Files.deleteIfExists(Paths.get(name + "_decrypted.sql"));
        }
    }

    @Test
    public void scheduledSyncLoadsTheDefinitions() throws Exception {
        // The schedule is off because the add-on is off, yet runScheduleNow still runs the task
        // and returns true.
        assertEquals("off, as the add-on is", Boolean.FALSE, ApiFactoryProvider.getSchedulerAPI().isSchedulerEnabled(DlpConstants.DLP_CRAWLER_SYNC_TASK));
        assertTrue(ApiFactoryProvider.getSchedulerAPI().runScheduleNow(DlpConstants.DLP_CRAWLER_SYNC_TASK));

        assertEquals("[Passport numbers, Card numbers]", names("data-categories", "dataCategories", "dataCategoryName"));
        assertEquals("[Indian passport, Visa card]", names("data-rule/data-rules", "dataRules", "ruleName"));
        // publish(1, ..) writes version 1 for data-classifications and version 8 (1 + 7) for the
        // other key. Expecting 1 here shows that the version is taken from the
        // data-classifications row.
        assertEquals(List.of("1"), rows("SELECT \"CRS_MODULE_VERSION\" FROM \"LocalCRSModuleData\" WHERE \"CRS_MODULE_ID\" = 1"));
        assertEquals(List.of("2 1 true"), rows("SELECT CONCAT_WS(' ', \"DEFINITION_ID\", \"DEFINITION_VERSION\", \"IS_DIFF_SQL\") FROM \"DefinitionMetaData\""));
        assertNull(DlpParamUtil.getDlpParameter(DataClassificationEngineService.DB_UPDATE_IN_PROGRESS));
        Path crsData = HostDb.serverHome().resolve("conf/CRSData");
        // After the sync, the SQL dump and the meta XML are kept under conf/CRSData/dlp-crs, and
        // the temporary extraction folder is removed.
        assertTrue("kept copies", Files.isRegularFile(crsData.resolve("dlp-crs/sql/" + V1)) && Files.isRegularFile(crsData.resolve("dlp-crs/data-classifications-meta.xml")));
        assertFalse("temp folder removed", Files.exists(crsData.resolve("dataclassrepo")));

        // Makes the add-on applicable so that the status updates take effect, then sets it back at
        // the end so later tests in the same JVM see it not applicable again.
        SecurityAddOnFlags.getInstance().setAddonApplicable("EndpointDLP", true);
        for (int status : new int[]{1, 0}) {
            assertTrue(new SecurityAddonHandlerUtil().updateAddOnStatus(status, Collections.singletonList("EndpointDLP")));
            // With status 1 the schedule must be enabled, and with status 0 disabled again.
            assertEquals(status == 1, ApiFactoryProvider.getSchedulerAPI().isSchedulerEnabled(DlpConstants.DLP_CRAWLER_SYNC_TASK));
        }
        SecurityAddOnFlags.getInstance().setAddonApplicable("EndpointDLP", false);
    }

    @Test
    public void sameVersionAgainIsUpToDate() throws Exception {
        assertEquals(DlpSyncHandler.SUCCESS, new DataClassificationEngineService().syncDefinitions());
        // Local edit made between two syncs of the same version. Because the second sync reports
        // DATA_UPTODATE, it loads no SQL, and the edit survives.
        exec("UPDATE \"DataCategory\" SET \"DATACATEGORY_NAME\" = 'Local name' WHERE \"DATACATEGORY_ID\" = 11");
        assertEquals(DlpSyncHandler.DATA_UPTODATE, new DataClassificationEngineService().syncDefinitions());
        assertEquals("[Local name, Card numbers]", names("data-categories", "dataCategories", "dataCategoryName"));
    }

    @Test
    public void newerDiffUpdatesTheRuleAndRewritesTheDataGroupsUsingIt() throws Exception {
        // Version 1 must be loaded before the groups are created, because the group bodies refer
        // to rules 101 and 102.
        assertTrue(ApiFactoryProvider.getSchedulerAPI().runScheduleNow(DlpConstants.DLP_CRAWLER_SYNC_TASK));
        long cards = createGroup("Cards", 101);
        long passports = createGroup("Passports", 102);
        // Waits until the queued data-group events have been processed, because the group's JSON
        // file is written by that processing.
        assertTrue(DCQueueHandler.awaitIdle(20000));
        Path cardsFile = Paths.get(new DLPMetaDataUtil().getJsonPathForDataGroup(1L, cards));
        assertTrue(Files.readString(cardsFile).contains("4[0-9]{15}"));
        // Kept so that the test can later prove the sync did not touch this group.
        String passportsModified = rows("SELECT \"LAST_MODIFIED\" FROM \"DataGroup\" WHERE \"DATAGROUP_ID\" = ?", passports).get(0);

        // Checksum of the V1 file that dump wrote under the definitions folder, so rows 1 and 2
        // are published unchanged.
        String sha1 = ChecksumProvider.getInstance().GetSHA256CheckSum(definitions.resolve("dlp-crs/sql/" + V1).toString(), true);
        // Version 2 keeps rows 1 and 2 and adds row 3, a diff pointing at the new V2 dump.
        publish(2, meta(1, V1, sha1, false) + meta(2, V1, sha1, true) + meta(3, V2, dump(V2, DIFF_V2), true));
        assertTrue(ApiFactoryProvider.getSchedulerAPI().runScheduleNow(DlpConstants.DLP_CRAWLER_SYNC_TASK));
        assertTrue(DCQueueHandler.awaitIdle(20000));

        assertEquals("[Indian passport, Visa credit card]", names("data-rule/data-rules", "dataRules", "ruleName"));
        // After the update the stored row still has id 2, but its version is now 2.
        assertEquals("the row keeps its id", List.of("2 2 true"), rows("SELECT CONCAT_WS(' ', \"DEFINITION_ID\", \"DEFINITION_VERSION\", \"IS_DIFF_SQL\") FROM \"DefinitionMetaData\""));
        String cardsJson = Files.readString(cardsFile);
        assertTrue(cardsJson, cardsJson.contains("Visa credit card") && cardsJson.contains("4[0-9]{12}([0-9]{3})?"));
        // Each start in this JVM (one per test) registers the data-group listener again; its creation events count them.
        int listeners = rows("SELECT 1 FROM \"EventLog\" WHERE \"EVENT_CODE\" = 40006 AND \"REMARKS\" LIKE '% Cards'").size();
        // One sync-update event is expected per listener, for "Cards" only. "Passports" does not
        // use rule 101.
        assertEquals("one batch event of the sync update", Collections.nCopies(listeners, "smp.dlp.eventlog.dg_sync_update_success Cards"),
                rows("SELECT \"REMARKS\" FROM \"EventLog\" WHERE \"EVENT_CODE\" = 40008"));
        assertEquals("group without the rule untouched", List.of(passportsModified),
                rows("SELECT \"LAST_MODIFIED\" FROM \"DataGroup\" WHERE \"DATAGROUP_ID\" = ?", passports));
    }

    @Test
    public void checksumMismatchFailsTheSyncAndLeavesTheTables() throws Exception {
        assertEquals(DlpSyncHandler.SUCCESS, new DataClassificationEngineService().syncDefinitions());
        String sha1 = ChecksumProvider.getInstance().GetSHA256CheckSum(definitions.resolve("dlp-crs/sql/" + V1).toString(), true);
        String sha2 = dump(V2, DIFF_V2);
        // Row 3 points at the V2 file but carries V1's checksum, so the data file fails its
        // checksum check.
        String rows = meta(1, V1, sha1, false) + meta(2, V1, sha1, true) + meta(3, V2, sha1, true);
        publish(2, rows);
        assertEquals("data file", DlpSyncHandler.FAILED, new DataClassificationEngineService().syncDefinitions());
        // Here V2 gets its correct checksum, but the meta XML is rewritten without updating the
        // CRS file. The checksum stored there was computed from the old content and now differs.
        Files.writeString(definitions.resolve("dlp-crs/data-classifications-meta.xml"), "<data>" + meta(1, V1, sha1, false) + meta(3, V2, sha2, true) + "</data>");
        assertEquals("meta XML", DlpSyncHandler.FAILED, new DataClassificationEngineService().syncDefinitions());

        // Neither failed sync changed anything: the rule names, module version, stored meta row
        // and flag are the same as after the first sync.
        assertEquals("[Indian passport, Visa card]", names("data-rule/data-rules", "dataRules", "ruleName"));
        assertEquals(List.of("1"), rows("SELECT \"CRS_MODULE_VERSION\" FROM \"LocalCRSModuleData\" WHERE \"CRS_MODULE_ID\" = 1"));
        assertEquals(List.of("2 1 true"), rows("SELECT CONCAT_WS(' ', \"DEFINITION_ID\", \"DEFINITION_VERSION\", \"IS_DIFF_SQL\") FROM \"DefinitionMetaData\""));
        assertNull(DlpParamUtil.getDlpParameter(DataClassificationEngineService.DB_UPDATE_IN_PROGRESS));
    }

    @Test
    public void interruptedUpdateIsResumedByAFullSyncAtStart() throws Exception {
        assertTrue(ApiFactoryProvider.getSchedulerAPI().runScheduleNow(DlpConstants.DLP_CRAWLER_SYNC_TASK));
        // The start-up sync sees the flag and runs a full sync. It restores the rule and the name
        // that interruptAndRestart changed, and stores the row with IS_DIFF_SQL false.
        interruptAndRestart(null);
        assertEquals("[Passport numbers, Card numbers]", names("data-categories", "dataCategories", "dataCategoryName"));
        assertEquals("[Indian passport, Visa card]", names("data-rule/data-rules", "dataRules", "ruleName"));
        assertEquals(List.of("2 1 false"), rows("SELECT CONCAT_WS(' ', \"DEFINITION_ID\", \"DEFINITION_VERSION\", \"IS_DIFF_SQL\") FROM \"DefinitionMetaData\""));
        assertNull(DlpParamUtil.getDlpParameter(DataClassificationEngineService.DB_UPDATE_IN_PROGRESS));

        // With a wrong key the full sync at start-up empties the tables, but its SQL cannot be
        // decrypted, so the flag stays set.
        interruptAndRestart("wrong key");
        assertEquals("a full sync that cannot finish keeps the flag", "true", DlpParamUtil.getDlpParameter(DataClassificationEngineService.DB_UPDATE_IN_PROGRESS));
        assertEquals("it emptied the tables before its SQL failed", "[]", names("data-rule/data-rules", "dataRules", "ruleName"));
        // The next scheduled run uses the default key again. Because the flag is still set, it
        // syncs fully and clears the flag.
        assertTrue(ApiFactoryProvider.getSchedulerAPI().runScheduleNow(DlpConstants.DLP_CRAWLER_SYNC_TASK));
        assertEquals("the next scheduled sync is a full one", "[Indian passport, Visa card]", names("data-rule/data-rules", "dataRules", "ruleName"));
        assertNull(DlpParamUtil.getDlpParameter(DataClassificationEngineService.DB_UPDATE_IN_PROGRESS));
    }

    /** A server stop in the middle of a full sync (flag set, tables partly rewritten), then a start (with that decryption key). */
    private void interruptAndRestart(String decryptionKey) throws Exception {
        // The host is stopped before the database is edited, so no running job can undo the
        // damage.
        host.stop();
        DlpParamUtil.updateDlpParameter(DataClassificationEngineService.DB_UPDATE_IN_PROGRESS, "true");
        exec("DELETE FROM \"DataRules\" WHERE \"DATARULE_ID\" = 102");
        exec("UPDATE \"DataCategory\" SET \"DATACATEGORY_NAME\" = 'half written' WHERE \"DATACATEGORY_ID\" = 12");
        if (decryptionKey != null) {
            // Read only while the host starts. The finally clause clears it, so later starts and
            // dump use the default key from the sync properties.
            System.setProperty("dlp-crawler.decryptionKey", decryptionKey);
        }
        try {
            host = new ExampleHost();
            host.start(0);
        } finally {
            System.clearProperty("dlp-crawler.decryptionKey");
        }
    }

    @Test
    public void zipDefinitionsAreExtractedWith7ZipIntoTheGlobalResources() throws Exception {
        Path zip = definitions.resolve("dlp-crs/zip/files-1.zip");
        Files.createDirectories(zip.getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // Each zip entry is itself gzipped, and its folder name decides which resource folder
            // it ends up in.
            for (String[] entry : new String[][]{{"key-word-files/words.csv.gz", "secret,confidential"}, {"finger-print-files/plan.doc.gz", "launch plan"}}) {
                out.putNextEntry(new ZipEntry(entry[0]));
                ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(gzipped)) {
                    gz.write(entry[1].getBytes(StandardCharsets.UTF_8));
                }
                out.write(gzipped.toByteArray());
            }
        }
        String sha = ChecksumProvider.getInstance().GetSHA256CheckSum(zip.toString(), true);
        // Rewrites the row's file path and DEFINITION_TYPE from sql to zip. The zip is not
        // encrypted, and its checksum is that of the plain zip file.
        publish(1, meta(4, "files-1.zip", sha, false).replace("dlp-crs/sql", "dlp-crs/zip").replace("\"sql\"", "\"zip\""));
        // Switches the sync to zip files for this one call. It is cleared in finally so that other
        // tests still sync SQL.
        System.setProperty("dlp-crawler.syncFileType", "zip");
        try {
            assertEquals(DlpSyncHandler.SUCCESS, new DataClassificationEngineService().syncDefinitions());
        } finally {
            System.clearProperty("dlp-crawler.syncFileType");
        }
        Path resources = Paths.get(DCMetaDataUtil.getClientDataRoot()).resolve("dlp-global-resources");
        // "words" comes from words.csv.gz, and "plan.txt" comes from plan.doc.gz.
        assertEquals("hash files made from the extracted files", List.of("words"), listing(resources.resolve("KeywordFiles")));
        assertEquals(List.of("plan.txt"), listing(resources.resolve("FingerPrintFiles")));
        assertEquals("stored as a diff (the XML path passes no cumulative/full flag)", List.of("4 1 true"), rows("SELECT CONCAT_WS(' ', \"DEFINITION_ID\", \"DEFINITION_VERSION\", \"IS_DIFF_SQL\") FROM \"DefinitionMetaData\""));
    }

    private static List<String> listing(Path folder) throws Exception {
        try (Stream<Path> files = Files.list(folder)) {
            // Sorted so that the comparison does not depend on the order of the directory listing.
            return files.map(file -> file.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    /** Gzips and PC1-encrypts the SQL (with the sync's key) into dlp-crs/sql/name; returns its SHA-256. */
    private String dump(String name, String sql) throws Exception {
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            out.write(sql.getBytes(StandardCharsets.UTF_8));
        }
        // The key is taken from the sync's own properties, so the sync can decrypt what this
        // method writes unless the key is overridden at start-up.
        byte[] key = new DataClassificationEngineService().getSyncProperties().getProperty("decryptionKey").getBytes();
        Path file = definitions.resolve("dlp-crs/sql/" + name);
        Files.createDirectories(file.getParent());
        Files.write(file, PC1_InputStream.encrypt(gzipped.toByteArray(), key));
        // This checksum of the encrypted file is what the meta row must carry.
        return ChecksumProvider.getInstance().GetSHA256CheckSum(file.toString(), true);
    }

    private static String meta(long id, String file, String sha, boolean diff) {
        // Builds a single DefinitionMetaData row. For example, meta(3, V2, sha, true) gives
        // version "2", type sql, path dlp-crs/sql and CUMULATIVE_BASE_VERSION -1.
        return "<DefinitionMetaData DEFINITION_ID=\"" + id + "\" DEFINITION_NAME=\"data-classifications\" DEFINITION_FILE_PATH=\"dlp-crs/sql\""
                + " DEFINITION_FILE_NAME=\"" + file + "\" DEFINITION_VERSION=\"" + file.replaceAll("\\D", "") + "\" DEFINITION_TYPE=\"sql\""
                + " CHECKSUM=\"" + sha + "\" CHECKSUM_TYPE=\"SHA256\" IS_DIFF_SQL=\"" + diff + "\" CUMULATIVE_BASE_VERSION=\"-1\"/>\n";
    }

    /** Writes the meta XML with the rows and the CRS file of the version that points at it. */
    private void publish(long version, String metaRows) throws Exception {
        Path metaXml = definitions.resolve("dlp-crs/data-classifications-meta.xml");
        Files.createDirectories(metaXml.getParent());
        Files.writeString(metaXml, "<data>\n" + metaRows + "</data>\n");
        // Taken after the meta XML is written, so the CRS file matches its current content. Any
        // later rewrite of the meta XML breaks that match.
        String sha = ChecksumProvider.getInstance().GetSHA256CheckSum(metaXml.toString(), true);
        Files.writeString(definitions.resolve("dlp-crs-meta-data.xml"), "<data>\n"
                + crs("other-module", version + 7, "x") + crs("data-classifications", version, sha) + "</data>\n");
    }

    private static String crs(String key, long version, String sha) {
        // Both rows name the same meta file and path and differ only in key, version and checksum.
        return "<CRSMetaData CRS_META_DATA_KEY=\"" + key + "\" SCHEMA_VERSION=\"1\" CRS_META_DATA_VERSION=\"" + version + "\""
                + " CRS_META_DATA_FILE_NAME=\"data-classifications-meta.xml\" CRS_META_DATA_FILE_PATH=\"dlp-crs/\" CHECKSUM=\"" + sha + "\" CHECKSUM_TYPE=\"SHA256\"/>\n";
    }

    private long createGroup(String name, long ruleId) throws Exception {
        String body = "{\"dataGroupDetail\":{\"dataGroupName\":\"" + name + "\",\"dataRuleDetails\":[{\"dataRuleId\":" + ruleId + "}]}}";
        String type = "application/dataGroupDetail.v1+json";
        // Creates the group over the REST API, so the data-group listener queues its create event
        // just as for a real request.
        String created = HostTestSupport.call(host, "POST", "/api/dlp/data-classification/data-group/data-group-details", null, type, body).body();
        return new JSONObject(created).getJSONObject("dataGroupDetail").getLong("dataGroupId");
    }

    /** The field of each element of the list a GET /api/dlp/data-classification/... answers. */
    private String names(String path, String list, String field) throws Exception {
        String body = HostTestSupport.call(host, "GET", "/api/dlp/data-classification/" + path, null, null, null).body();
        // Read from the API rather than from the tables, so each value is the field as the API
        // presents it, in the API's order.
        JSONArray items = new JSONObject(body).getJSONArray(list);
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            values.add(items.getJSONObject(i).get(field));
        }
        return values.toString();
    }
}
