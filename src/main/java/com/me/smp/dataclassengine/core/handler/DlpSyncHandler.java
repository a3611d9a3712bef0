/*
 * Synchronizes one module's data-classification content from a remote repository into the local
 * database and file tree. The caller hands in settings with addSyncProperties, fetches the CRS
 * metadata file with downloadCRSFile into a staging folder under conf/CRSData/<baseFolder>, runs
 * synchronizeModule, and can then delete that staging folder with downloadDirectoryCleanUp.
 * synchronizeModule checks the local schema and version against the downloaded metadata, downloads
 * the definition metadata XML, and then either applies SQL files or extracts archives into the
 * client-data folder. Each data file is downloaded into staging, copied to its permanent place and
 * recorded as metadata inside a user transaction, and results are reported as the int status codes
 * declared below.
 */
package com.me.smp.dataclassengine.core.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.sym.server.crawler.util.DBSyncDMSDownloadUtil;
import com.me.devicemanagement.framework.server.dms.DMSDownloadEvent;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.dataclassengine.core.util.DlpExtractionUtil;
import com.me.smp.dataclassengine.core.util.DlpSyncHelperUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DlpSyncHandler {

    /**
     * Status codes returned by synchronizeModule and its helpers; FULL_SYNC tells the caller that
     * an incremental SQL sync could not be applied.
     */
    public static final int FAILED = -1;
    public static final int SUCCESS = 0;
    public static final int DATA_UPTODATE = 1;
    public static final int SCHEMA_CHANGE = 102;
    public static final String SEPARATOR = File.separator;
    public static final int FULL_SYNC = -3;
    /**
     * Feature name passed to DBSyncDMSDownloadUtil.downloadFile when fetching the CRS metadata
     * file.
     */
    public static final String FEATURE = "dlp-crs-meta-data";
    static final Logger LOGGER = Logger.getLogger("DlpCrsLogger");
    public String sourceClass = getClass().getName();
    /**
     * Root for all staging and permanent paths: <server.home>/conf/CRSData/. Staged downloads go
     * under fileBase/<baseFolder>/, and permanent copies go directly under fileBase.
     */
    String fileBase = System.getProperty("server.home") + SEPARATOR + "conf" + SEPARATOR + "CRSData" + SEPARATOR;
    /**
     * Holds the keys baseFolder, crsFile, moduleKeyName, syncFileType, definitionName, baseurl and
     * decryptionKey. It must be set through addSyncProperties before any other public method runs,
     * because every path is built from it and a null reference throws NullPointerException.
     */
    Properties syncProperties;

    public void addSyncProperties(Properties syncProperties) {
        this.syncProperties = syncProperties;
    }

    /**
     * Converts a URL-style relative path to the platform form, e.g. "defs/v2/file.xml" becomes
     * "defs\v2\file.xml" on Windows and stays unchanged where the separator is '/'.
     */
    private String getNativePath(String urlPath) {
        String sourceMethod = "getNativePath";
        String nativePath = urlPath.replace('/', File.separatorChar);
        LOGGER.log(Level.INFO, "{0} {1} File path : {2}", new Object[]{sourceClass, sourceMethod, nativePath});
        return nativePath;
    }

    /**
     * Deletes the whole staging folder fileBase/<baseFolder>, which holds the CRS file and every
     * downloaded data file. Call it only after synchronizeModule, since schemaCheck and the move
     * steps read from that folder. Failures are logged and swallowed.
     */
    public void downloadDirectoryCleanUp() {
        String sourceMethod = "deleteTempFolder";
        String removeDir = fileBase + SEPARATOR + syncProperties.get("baseFolder");
        LOGGER.log(Level.INFO, "{0} {1} Deleting temp folder : {2}", new Object[]{sourceClass, sourceMethod, removeDir});
        try {
            ApiFactoryProvider.getFileAccessAPI().deleteDirectory(removeDir);
        } catch (Exception ep) {
            LOGGER.log(Level.SEVERE, "{0} {1} Failed to remove the temp xml files...", new Object[]{sourceClass, sourceMethod});
        }
    }

    /**
     * Downloads the CRS metadata file to fileBase/<baseFolder>/<crsFile>, the exact path
     * schemaCheck later parses, so it must run before synchronizeModule. It returns the status
     * from the download event, or the fixed code 10008 when the event or its status is null or the
     * download throws.
     */
    public int downloadCRSFile() throws Exception {
        String sourceMethod = "downloadCRSFile";
        String downloadTo = fileBase + SEPARATOR + syncProperties.get("baseFolder") + SEPARATOR + getNativePath((String) syncProperties.get("crsFile"));
        try {
            DMSDownloadEvent dmsDownloadEvent = DBSyncDMSDownloadUtil.getInstance().downloadFile(FEATURE, downloadTo, true, null, null);
            if (dmsDownloadEvent != null && dmsDownloadEvent.getDownloadStatus() != null) {
                return dmsDownloadEvent.getDownloadStatus().getStatus();
            } else {
                LOGGER.log(Level.INFO, "{0} {1} Download Failed for CRS Meta data...", new Object[]{sourceClass, sourceMethod});
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "{0} {1} Unable to reach ManageEngine Central Data Repo for this DLP feature...", new Object[]{sourceClass, sourceMethod});
        }
        return 10008;
    }

    /**
     * Delegates a checksum-verified download to DlpSyncHelperUtil; callers compare the result with
     * SUCCESS (0).
     */
    private int download(String downloadFrom, String downloadTo, String checkSum, String checkSumType) {
        return DlpSyncHelperUtil.getInstance().download(downloadFrom, downloadTo, checkSum, checkSumType);
    }

    /**
     * Entry point for one module: determines whether an update is needed, downloads the definition
     * metadata XML, and dispatches on syncFileType ("sql", case-insensitive, or anything else for
     * the archive path).
     */
    public int synchronizeModule(boolean fullSync) {
        String sourceMethod = "synchronizeModule";
        int status;
        Properties crsProps = new Properties();
        String moduleKeyName = (String) syncProperties.get("moduleKeyName");
        String syncFileType = (String) syncProperties.get("syncFileType");
        String definitionName = (String) syncProperties.get("definitionName");
        LOGGER.log(Level.INFO, "Sync Running for the module ", moduleKeyName);
        // Besides returning a status, this fills crsProps with the downloaded CRS row's columns
        // plus lastCRSSuccessVersion and localMetaDataId, which every later step reads.
        int crsUpdateStatus = checkForCRSUpdate(crsProps, fullSync);

        // Any non-SUCCESS status ends the sync, except DATA_UPTODATE during a full sync. For
        // example, status 1 with fullSync=true carries on to reapply the data, status 1 with
        // fullSync=false returns 1, and 102 (SCHEMA_CHANGE) or -1 is always returned.
        if (crsUpdateStatus != SUCCESS) {
            if (!(crsUpdateStatus == DATA_UPTODATE && fullSync)) {
                return crsUpdateStatus;
            }
        }

        String definitionXML = (String) crsProps.get("CRS_META_DATA_FILE_NAME");
        String definitionLocation = (String) crsProps.get("CRS_META_DATA_FILE_PATH");
        String checkSum = (String) crsProps.get("CHECKSUM");
        String checkSumType = (String) crsProps.get("CHECKSUM_TYPE");

        // The file path from the CRS row is joined to the file name with no separator, so the
        // stored path must already end with '/'.
        String definitionToDownload = definitionLocation + definitionXML;
        DataObject modifiedDef = getDefinitionMetaDO(definitionToDownload, checkSum, checkSumType);

        // getDefinitionMetaDO returns null for both a failed download and an unparsable XML, so
        // both cases end here as FAILED.
        if (modifiedDef == null) {
            LOGGER.log(Level.INFO, "{0} {1} No DefinitionMetaData found for module {2} from donwload", new Object[]{sourceClass, sourceMethod, moduleKeyName});
            return FAILED;
        }

        if (syncFileType.equalsIgnoreCase("sql")) {
            status = synchronizeDiffDetails(modifiedDef, crsProps, fullSync);
        } else {
            status = syncDiffXMLDO(modifiedDef, definitionName, crsProps);
        }
        return status;
    }

    /**
     * Archive sync: narrows the downloaded definitions to those that differ from the local ones,
     * then handles each one in its own transaction by downloading it, copying files, extracting it
     * into client data and recording metadata.
     */
    private int syncDiffXMLDO(DataObject modifiedDef, String definitionName, Properties crsProps) {
        String sourceMethod = "syncDiffXMLDO";
        Properties downloadProps;
        try {
            modifiedDef = DlpSyncHelperUtil.getInstance().getDefinitionDifference(modifiedDef, definitionName);
            String definitionXML = (String) crsProps.get("CRS_META_DATA_FILE_NAME");
            String definitionLocation = (String) crsProps.get("CRS_META_DATA_FILE_PATH");
            String relLocation = definitionLocation + "/" + definitionXML;
            Row row;
            Iterator itr = modifiedDef.getRows("DefinitionMetaData");
            while (itr.hasNext()) {
                row = (Row) itr.next();// each data definition file process
                downloadProps = downloadDataFile(row);
                // A failed download returns at once. Definitions handled in earlier iterations
                // have already been committed and stay applied.
                if (downloadProps.get("failed") != null && downloadProps.get("failed").equals("true")) {
                    return FAILED;
                }
                Long metaDataVer = (Long) crsProps.get("CRS_META_DATA_VERSION");
                downloadProps.put("metaDataVersion", metaDataVer);
                downloadProps.put("metaDataId", crsProps.get("localMetaDataId"));
                downloadProps.put("defRelLocation", getNativePath(relLocation));
                downloadProps.put("baseFolder", syncProperties.get("baseFolder"));

                // File moves and metadata update run inside one transaction.
                SyMUtil.getUserTransaction().begin();
                moveDownloadedNewFiles(downloadProps);
                moveDefinitionFiles(downloadProps);
                unZipFilesToClientData(downloadProps);
                DlpSyncHelperUtil.getInstance().addOrUpdateMetaData(downloadProps, false, false);
                SyMUtil.getUserTransaction().commit();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "{0} {1} Exception in downloading and updating data files from crawler : {2}", new Object[]{sourceClass, sourceMethod, e});
            try {
                SyMUtil.getUserTransaction().rollback();
            } catch (Exception ee) {
                LOGGER.log(Level.SEVERE, "{0} {1} SystemException while rolling back : {2}", new Object[]{sourceClass, sourceMethod, ee});
            }
            return FAILED;
        }
        return SUCCESS;
    }

    /**
     * Extracts the staged 7z archive (staging/<path>) into the staging copy of its
     * DEFINITION_FILE_PATH directory, then moves the extracted content to
     * <server.home>/webapps/.../client-data/dlp-global-resources. A non-zero extraction status is
     * only logged, and the move still runs.
     */
    private void unZipFilesToClientData(Properties downloadProps) throws IOException, InterruptedException {
        String sourceMethod = "unZipAndMoveUpdateDB";
        String destinationZip;
        String destinationFolder;
        LOGGER.log(Level.INFO, "{0} {1} Going to unzip to update client data folder...", new Object[]{sourceClass, sourceMethod});
        String sourceZip = new File(fileBase).getCanonicalPath() + SEPARATOR + downloadProps.get("baseFolder") + SEPARATOR + getNativePath((String) downloadProps.get("path"));
        destinationZip = new File(fileBase).getCanonicalPath() + SEPARATOR + downloadProps.get("baseFolder") + SEPARATOR + getNativePath((String) downloadProps.get("DEFINITION_FILE_PATH"));
        destinationFolder = new File(System.getProperty("server.home") + SEPARATOR + "webapps" + SEPARATOR + "DesktopCentral" + SEPARATOR + "client-data" + SEPARATOR + "dlp-global-resources" + SEPARATOR).getCanonicalPath();
        int unZipStatus = new DlpExtractionUtil().extract7ZFileToDirectory(sourceZip, destinationZip);
        if (unZipStatus != SUCCESS) {
            LOGGER.info("unZip action caught some errors");
        }
        DlpSyncHelperUtil.getInstance().moveZipFiles(destinationZip, destinationFolder);
    }

    /**
     * SQL sync. Incremental mode applies diff SQL files newer than the last synced version and
     * prefers a cumulative file where one covers a diff. Full mode clears the module's tables and
     * applies the single full SQL file. It returns SUCCESS, DATA_UPTODATE, FAILED or FULL_SYNC.
     */
    private int synchronizeDiffDetails(DataObject crsDataObject, Properties crsProps, boolean fullSync) {
        LOGGER.log(Level.INFO, "Data Classification Sql sync starts.....");
        String sourceMethod = "synchronizeDiffDetails";
        Properties downloadProps = null;
        try {
            Iterator diffRows;
            Row row;
            String moduleKeyName = (String) syncProperties.get("moduleKeyName");
            Long lastSuccessVersion = (Long) crsProps.get("lastCRSSuccessVersion");
            Long lastVersion = DlpSyncHelperUtil.getInstance().getLastSyncVersion(moduleKeyName);

            // Rows are sorted on DEFINITION_VERSION so the diffs are visited in version order.
            SortColumn sortColumn = new SortColumn("DefinitionMetaData", "DEFINITION_VERSION", true);
            crsDataObject.sortRows("DefinitionMetaData", new SortColumn[]{sortColumn});

            Criteria criteria = new Criteria(Column.getColumn("DefinitionMetaData", "IS_DIFF_SQL"), "true", 0);
            diffRows = crsDataObject.getRows("DefinitionMetaData", criteria);
            // When the metadata has no diff row at all, neither branch runs, so the full-sync
            // branch is only reachable if at least one IS_DIFF_SQL row exists. Otherwise control
            // goes straight to the policy update and SUCCESS.
            if (diffRows.hasNext()) {
                row = (Row) diffRows.next();
                Long diffVersion = (Long) row.get("DEFINITION_VERSION");
                if (!fullSync) {
                    LOGGER.log(Level.INFO, "Going to sync the DB with diff logic. Version in DB: {0}. In downloaded XML: {1}", new Object[]{lastVersion, diffVersion});
                    criteria = new Criteria(Column.getColumn("DefinitionMetaData", "IS_DIFF_SQL"), "true", 0);

                    // A null lastVersion means the module has no recorded sync, so no version
                    // filter is added and every diff row that matches the CUMULATIVE_BASE_VERSION
                    // criteria is a candidate.
                    if (lastVersion != null) {
                        criteria = criteria.and(new Criteria(Column.getColumn("DefinitionMetaData", "DEFINITION_VERSION"), lastVersion, 5));
                    }
                    criteria = criteria.and(new Criteria(Column.getColumn("DefinitionMetaData", "CUMULATIVE_BASE_VERSION"), -1, 0));
                    diffRows = crsDataObject.getRows("DefinitionMetaData", criteria);

                    if (!diffRows.hasNext()) {
                        LOGGER.log(Level.INFO, "No new SQLs found for module {0}", new Object[]{syncProperties.get("moduleKeyName")});
                        return DATA_UPTODATE;
                    }

                    while (diffRows.hasNext()) {
                        row = (Row) diffRows.next();
                        diffVersion = (Long) row.get("DEFINITION_VERSION");
                        // Looks for a cumulative file whose CUMULATIVE_BASE_VERSION criteria
                        // matches this diff's version. When one exists it is applied in place of
                        // the individual diffs.
                        Criteria cumCriteria = new Criteria(Column.getColumn("DefinitionMetaData", "CUMULATIVE_BASE_VERSION"), diffVersion, 0);
                        Row cumulativeRow = crsDataObject.getRow("DefinitionMetaData", cumCriteria);
                        if (cumulativeRow != null) {
                            LOGGER.log(Level.INFO, "Going to sync the DB with cummulative SQL data:", cumulativeRow);
                            downloadProps = updateDBWithSQL(cumulativeRow, true, false, crsProps);
                            // A null result means updateDBWithSQL threw, and isFullSyncRequired
                            // means the SQL or its metadata could not be committed; both ask the
                            // caller for a full sync. A failed download instead carries only
                            // failed=true and falls through to FAILED.
                            if (downloadProps == null || (downloadProps.containsKey("isFullSyncRequired") && downloadProps.getProperty("isFullSyncRequired").equals("true"))) {
                                return FULL_SYNC;
                            }
                            if (downloadProps.containsKey("failed") && downloadProps.getProperty("failed").equals("true")) {
                                return FAILED;
                            }
                            Long cummDiffVersion = (Long) cumulativeRow.get("DEFINITION_VERSION");
                            // Rows selected by this DEFINITION_VERSION criteria relative to the
                            // cumulative version are removed from the in-memory object. The
                            // iterator is then rebuilt over all remaining IS_DIFF_SQL rows, so the
                            // loop restarts without visiting the deleted rows again.
                            Criteria delCriteria = new Criteria(Column.getColumn("DefinitionMetaData", "DEFINITION_VERSION"), cummDiffVersion, 6);
                            crsDataObject.deleteRows("DefinitionMetaData", delCriteria);
                            criteria = new Criteria(Column.getColumn("DefinitionMetaData", "IS_DIFF_SQL"), "true", 0);
                            diffRows = crsDataObject.getRows("DefinitionMetaData", criteria);
                        } else {
                            LOGGER.log(Level.INFO, "Going to sync the DB with diff SQL data: {0}", new Object[]{row});
                            downloadProps = updateDBWithSQL(row, false, false, crsProps);
                            if (downloadProps == null || (downloadProps.containsKey("isFullSyncRequired") && downloadProps.getProperty("isFullSyncRequired").equals("true"))) {
                                return FULL_SYNC;
                            }
                            if (downloadProps.containsKey("failed") && downloadProps.getProperty("failed").equals("true")) {
                                return FAILED;
                            }
                        }
                    }
                } else {
                    // Full sync uses the first row marked IS_DIFF_SQL "false"; updateDBWithSQL is
                    // called with isFullSQL=true, which first deletes every table of the module.
                    Criteria fullSQLCriteria = new Criteria(Column.getColumn("DefinitionMetaData", "IS_DIFF_SQL"), "false", 0);
                    Row fullDataRow = crsDataObject.getRow("DefinitionMetaData", fullSQLCriteria);

                    LOGGER.log(Level.INFO, "Going to full sync the DB with data: {0}", fullDataRow);
                    downloadProps = updateDBWithSQL(fullDataRow, false, true, crsProps);
                    if (downloadProps == null || (downloadProps.containsKey("isFullSyncRequired") && downloadProps.getProperty("isFullSyncRequired").equals("true"))) {
                        return FULL_SYNC;
                    }
                    if (downloadProps.containsKey("failed") && downloadProps.get("failed").equals("true")) {
                        return FAILED;
                    }

                }
            }
            LOGGER.log(Level.INFO, "Data Classification Sql sync completed.....");

            LOGGER.log(Level.INFO, "Going to update last modified times for rules which are modified");
            // Uses the version stored locally before this sync (lastCRSSuccessVersion) so the
            // helper can work out which rules changed since then.
            DlpSyncHelperUtil.getInstance().policyModificationAction(lastSuccessVersion);
            LOGGER.log(Level.INFO, "Rules modified times are updated.....");

        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "{0} {1} Exception while syncing Diff {2} ", new Object[]{sourceClass, sourceMethod, e});
            return FAILED;
        }
        return SUCCESS;
    }

    /**
     * Downloads one definition's SQL file, enriches its properties with the metadata version, id,
     * definition location and base folder, optionally wipes the module's tables, and applies the
     * SQL. It returns the download properties on success, failed=true on a failed download,
     * isFullSyncRequired=true when applying fails, and null if anything throws.
     */
    public Properties updateDBWithSQL(Row defRow, Boolean isCummulative, Boolean isFullSQL, Properties crsProps) {
        String sourceMethod = "updateDBWithSQL";
        Properties downloadProps;
        Properties returnProps = null;
        try {
            String defenitionXML = (String) crsProps.get("CRS_META_DATA_FILE_NAME");
            String defenitionLocation = (String) crsProps.get("CRS_META_DATA_FILE_PATH");
            String relLocation = defenitionLocation + "/" + defenitionXML;

            downloadProps = downloadDataFile(defRow);
            if (downloadProps.get("failed") != null && downloadProps.get("failed").equals("true")) {
                return downloadProps;
            }

            Long metaDataVer = (Long) crsProps.get("CRS_META_DATA_VERSION");
            downloadProps.put("metaDataVersion", metaDataVer);
            downloadProps.put("metaDataId", crsProps.get("localMetaDataId"));
            downloadProps.put("defRelLocation", getNativePath(relLocation));
            downloadProps.put("baseFolder", syncProperties.get("baseFolder"));

            // Table deletion failures are only logged, and the full SQL is applied anyway.
            if (isFullSQL) { //Delete all the tables of module in full sync.
                try {
                    DlpSyncHelperUtil.getInstance().deleteAllTablesInModule("DataClassificationEngine", "data-dictionary.xml");
                    LOGGER.log(Level.INFO, "Deleted all tables in module :: DataClassificationEngine");
                } catch (ParserConfigurationException | IOException | SAXException | SQLException | DataAccessException e) {
                    LOGGER.log(Level.SEVERE, "{0} {1} Exception while deleting module :: DataClassificationEngine {2}", new Object[]{sourceClass, sourceMethod, e});
                }
            }
            
            boolean isUpdated = updateDiffSQLToDB(downloadProps, isCummulative, isFullSQL);
            if (isUpdated) {
                returnProps = downloadProps;
            } else {
                returnProps = new Properties();
                returnProps.setProperty("isFullSyncRequired", "true");

            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "{0} {1} Exception while updating diffs into DB {2}", new Object[]{sourceClass, sourceMethod, e});
        }
        return returnProps;
    }

    /**
     * Runs the staged SQL file through populateSql using the configured decryptionKey, then
     * records metadata and copies the files in one transaction. It returns true only after a
     * commit, and false on any exception.
     */
    private boolean updateDiffSQLToDB(Properties downloadProps, Boolean isCumulative, Boolean isFullSQL) throws IOException {
        String sourceMethod = "updateDiffSQLToDB";
        boolean status = false;
        String fileLocation;
        String path = (String) downloadProps.get("path");
        String key = (String) syncProperties.get("decryptionKey");
        fileLocation = new File(fileBase).getCanonicalPath() + SEPARATOR + downloadProps.get("baseFolder") + SEPARATOR + getNativePath(path);
        try {
            // populateSql runs before the transaction begins, so its database changes are not
            // undone by the rollback below.
            DlpSyncHelperUtil.getInstance().populateSql(new File(fileLocation), key);
            LOGGER.log(Level.INFO, "{0} {1} Updated - {2}", new Object[]{sourceClass, sourceMethod, fileLocation});

            try {
                // Metadata update and file moves run inside one transaction.
                SyMUtil.getUserTransaction().begin();
                DlpSyncHelperUtil.getInstance().addOrUpdateMetaData(downloadProps, isCumulative, isFullSQL);
                moveDownloadedNewFiles(downloadProps);
                moveDefinitionFiles(downloadProps);
                SyMUtil.getUserTransaction().commit();
                status = true;
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "{0} {1} Caught exception while updating xmls : Rolling back xmls to DB {2}", new Object[]{sourceClass, sourceMethod, exception});
                try {
                    SyMUtil.getUserTransaction().rollback();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "{0} {1} SystemException while rolling back. {2}", new Object[]{sourceClass, sourceMethod, e});
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "{0} {1} Exception while sql sync. {2}", new Object[]{sourceClass, sourceMethod, e});
        }
        return status;
    }

    /**
     * Copies the staged definition metadata XML (staging/<defRelLocation>) to
     * fileBase/<defRelLocation>. The exception on a failed copy makes the enclosing transaction
     * roll back.
     */
    private void moveDefinitionFiles(Properties downloadProps) throws Exception {
        String defRelLocation = (String) downloadProps.get("defRelLocation");
        String existingLoc = fileBase + SEPARATOR + downloadProps.get("baseFolder") + SEPARATOR + defRelLocation;
        String moveTo = fileBase + SEPARATOR + defRelLocation;
        if (!FileAccessUtil.copyFile(existingLoc, moveTo)) {
            throw new Exception("Error:: Cannot move downloaded sql / zip file : " + moveTo);
        }
    }

    /**
     * Copies the staged data file (staging/<path>) to the same relative path directly under
     * fileBase, and throws on failure so the caller rolls back.
     */
    private void moveDownloadedNewFiles(Properties downloadProps) throws Exception {
        String sourceMethod = "moveDefinitionFiles";
        LOGGER.log(Level.INFO, "{0} {1} Going to move the new definition meta file to permanent location...", new Object[]{sourceClass, sourceMethod});
        String dlXmlLocation = fileBase + SEPARATOR + getNativePath((String) downloadProps.get("path"));
        String existingXmlLoc = fileBase + SEPARATOR + downloadProps.get("baseFolder") + SEPARATOR + getNativePath((String) downloadProps.get("path"));
        if (!FileAccessUtil.copyFile(existingXmlLoc, dlXmlLocation)) {
            throw new Exception("Error : Cannot move the definition meta file : " + dlXmlLocation);
        }
    }

    /**
     * Copies the definition row's columns into a Properties, then downloads its data file. For
     * example, DEFINITION_FILE_PATH "sql/v5" and name "d.sql" give path "sql/v5/d.sql", fetched
     * from "<baseurl>/sql/v5/d.sql" into fileBase/<baseFolder>/sql/v5/d.sql (native separators).
     */
    private Properties downloadDataFile(Row dataDefinitionRow) {
        Properties properties = new Properties();
        properties.put("DEFINITION_FILE_NAME", dataDefinitionRow.get("DEFINITION_FILE_NAME"));
        properties.put("DEFINITION_FILE_PATH", dataDefinitionRow.get("DEFINITION_FILE_PATH"));
        properties.put("DEFINITION_NAME", dataDefinitionRow.get("DEFINITION_NAME"));
        properties.put("DEFINITION_VERSION", dataDefinitionRow.get("DEFINITION_VERSION"));
        properties.put("DEFINITION_TYPE", dataDefinitionRow.get("DEFINITION_TYPE"));
        properties.put("CUMULATIVE_BASE_VERSION", dataDefinitionRow.get("CUMULATIVE_BASE_VERSION"));
        properties.put("DEFINITION_ID", dataDefinitionRow.get("DEFINITION_ID"));
        String checkSum = (String) dataDefinitionRow.get("CHECKSUM");
        String checkSumType = (String) dataDefinitionRow.get("CHECKSUM_TYPE");
        properties.put("CHECKSUM", checkSum);
        properties.put("CHECKSUM_TYPE", checkSumType);

        String path = properties.get("DEFINITION_FILE_PATH") + "/" + properties.get("DEFINITION_FILE_NAME");
        String downloadDataTO = fileBase + SEPARATOR + syncProperties.get("baseFolder") + SEPARATOR + getNativePath(path);
        String downloadDataFrom = syncProperties.get("baseurl") + "/" + path;
        properties.put("path", path);
        int status = download(downloadDataFrom, downloadDataTO, checkSum, checkSumType);
        // On failure the collected row values are discarded and only failed=true is returned;
        // every caller checks this key before reading any other.
        if (status != SUCCESS) {
            LOGGER.log(Level.INFO, "Downloading dataFile failed");
            properties = new Properties();
            properties.put("failed", "true");
        }
        return properties;
    }

    /**
     * Downloads the definition metadata XML into staging with checksum verification and parses it
     * into a DataObject. It returns null when the download status is non-zero or parsing throws.
     */
    private DataObject getDefinitionMetaDO(String definitionToDownload, String checkSum, String checkSumType) {
        String sourceMethod = "getDefinitionMetaDO";
        DataObject definitionMeteDataObject = null;
        String downloadFrom = syncProperties.get("baseurl") + "/" + definitionToDownload;
        String downloadTo = fileBase + SEPARATOR + syncProperties.get("baseFolder") + SEPARATOR + getNativePath(definitionToDownload);

        int downloadStatus = download(downloadFrom, downloadTo, checkSum, checkSumType);

        try {
            if (downloadStatus == SUCCESS) {
                definitionMeteDataObject = Xml2DoConverter.transform(downloadTo);
                LOGGER.log(Level.INFO, "{0} {1} Downloaded definition mete data : {2}", new Object[]{sourceClass, sourceMethod, definitionMeteDataObject});
            } else {
                LOGGER.log(Level.WARNING, "{0} {1} Failed to download from {2} and save file : {3} : Error code : {4}", new Object[]{sourceClass, sourceMethod, downloadFrom, downloadTo, downloadStatus});
            }
        } catch (DataAccessException | IOException | SAXException e) {
            LOGGER.log(Level.SEVERE, "{0} {1} Error in getDefinitionDiff - {2} {3}", new Object[]{sourceClass, sourceMethod, definitionToDownload, e});
        }
        return definitionMeteDataObject;
    }

    /**
     * Compares the local module record with the downloaded CRS metadata. It returns FAILED if
     * there is no local data, SCHEMA_CHANGE when the schema differs or a DataAccessException
     * occurs, SUCCESS when the CRS version differs from the local one, and DATA_UPTODATE when they
     * match.
     */
    private int checkForCRSUpdate(Properties properties, boolean fullSync) {
        String sourceMethod = "checkForCRSUpdate";
        String moduleKeyName = (String) syncProperties.get("moduleKeyName");
        try {
            DataObject data = DlpSyncHelperUtil.getInstance().getLocalCRSVersion(moduleKeyName);
            if (data == null || data.isEmpty()) {
                LOGGER.log(Level.WARNING, "{0} {1} Could not get data for module : {2} in local db : failed updation", new Object[]{sourceClass, sourceMethod, moduleKeyName});
                return FAILED;
            }
            // A null criteria takes the first CRSModuleVersions row; its CRS_MODULE_ID selects the
            // matching LocalCRSModuleData row below.
            Row versionRow = data.getRow("CRSModuleVersions", (Criteria) null);
            Long localMetaDataId = (Long) versionRow.get("CRS_MODULE_ID");
            String localSchemaVersion = (String) versionRow.get("SCHEMA_VERSION");

            // schemaCheck also copies the downloaded CRS columns into properties, which supplies
            // CRS_META_DATA_VERSION for the comparison below.
            if (schemaCheck(localSchemaVersion, properties)) {
                Criteria metaCrit = new Criteria(Column.getColumn("LocalCRSModuleData", "CRS_MODULE_ID"), localMetaDataId, 0);
                Row metaVersion = data.getRow("LocalCRSModuleData", metaCrit);
                Long metaDataVersion = (Long) metaVersion.get("CRS_MODULE_VERSION");
                properties.put("lastCRSSuccessVersion", metaDataVersion);
                properties.put("localMetaDataId", localMetaDataId);
                // The versions are compared only for equality, so a downloaded version lower than
                // the local one also counts as an update and returns SUCCESS.
                if (!metaDataVersion.equals(properties.get("CRS_META_DATA_VERSION"))) {
                    return SUCCESS;
                } else {
                    if (!fullSync) {
                        LOGGER.log(Level.INFO, "{0} {1} DB is up to date for moduleKeyName - {2}", new Object[]{sourceClass, sourceMethod, moduleKeyName});
                    }
                    return DATA_UPTODATE;
                }
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "{0} {1} Exception while checking for CRS Updates in module :: {2} {3}", new Object[]{sourceClass, sourceMethod, moduleKeyName, e});
        }

        LOGGER.log(Level.INFO, "{0} {1} Schema changed for - {2}", new Object[]{sourceClass, sourceMethod, moduleKeyName});
        return SCHEMA_CHANGE;
    }

    /**
     * Parses the staged CRS file, drops CRSMetaData rows through criteria on the module key and on
     * the local schema version, and takes the first remaining row. It copies all of that row's
     * columns into crsProp and returns true only when the row's SCHEMA_VERSION equals the local
     * one, ignoring case.
     */
    private boolean schemaCheck(String schemaVersion, Properties crsProp) {
        String sourceMethod = "schemaCheck";
        String moduleKeyName = (String) syncProperties.get("moduleKeyName");
        try {
            String dcXmlFile = fileBase + SEPARATOR + syncProperties.get("baseFolder") + SEPARATOR + getNativePath((String) syncProperties.get("crsFile"));
            DataObject data = Xml2DoConverter.transform(dcXmlFile);
            LOGGER.log(Level.INFO, "{0} {1} Downloaded Data From Crawler {2}", new Object[]{sourceClass, sourceMethod, data});
            Criteria delCrt = new Criteria(new Column("CRSMetaData", "CRS_META_DATA_KEY"), moduleKeyName, 1);
            data.deleteRows("CRSMetaData", delCrt);
            delCrt = new Criteria(new Column("CRSMetaData", "SCHEMA_VERSION"), schemaVersion, 1);
            data.deleteRows("CRSMetaData", delCrt);
            LOGGER.log(Level.INFO, "{0} {1} Going to compare data : {2}", new Object[]{sourceClass, sourceMethod, data});
            Row crsRow = data.getRow("CRSMetaData");
            // No remaining row means no metadata applies to this module and schema, which the
            // caller reports as SCHEMA_CHANGE.
            if (crsRow == null) {
                LOGGER.log(Level.INFO, "{0} {1} Schema changed : could not find rows for - {2}", new Object[]{sourceClass, sourceMethod, moduleKeyName});
                return false;
            }

            // The columns are copied before the schema comparison, so crsProp is filled even when
            // this method returns false.
            List columns = crsRow.getColumns();
            for (Object column : columns) {
                String colName = (String) column;
                crsProp.put(colName, crsRow.get(colName));
            }

            String schemaINCRS = (String) crsProp.get("SCHEMA_VERSION");
            if (schemaINCRS.equalsIgnoreCase(schemaVersion)) {
                LOGGER.log(Level.INFO, "{0} {1} Schema versions Local Version : {2} & downlaoded Version : {3}", new Object[]{sourceClass, sourceMethod, schemaVersion, schemaINCRS});
                LOGGER.log(Level.INFO, "{0} {1} Schema versions are same, continue...", new Object[]{sourceClass, sourceMethod});
                return true;
            } else {
                LOGGER.log(Level.INFO, "{0} {1} Schema different : value in db : {2} : data downloaded : {3}", new Object[]{sourceClass, sourceMethod, schemaVersion, data});
            }

        } catch (DataAccessException | IOException | SAXException e) {
            LOGGER.log(Level.SEVERE, "{0} {1} Exception while checking for schema version in module :: {2} {3}", new Object[]{sourceClass, sourceMethod, moduleKeyName, e});
        }
        return false;
    }

}
