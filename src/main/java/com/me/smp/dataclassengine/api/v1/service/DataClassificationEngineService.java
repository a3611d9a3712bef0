package com.me.smp.dataclassengine.api.v1.service;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.smp.dataclassengine.core.handler.DlpSyncHandler;
import com.me.smp.dataclassengine.core.util.DlpSyncHelperUtil;
import com.me.smp.dlp.core.util.DlpParamUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the data classification definitions sync from the central data repository through
 * DlpSyncHandler, and resumes a definitions database update that a server stop interrupted.
 *
 * The SQL of a definitions file is loaded outside the transaction that records the new version,
 * and a full sync first deletes the module's tables, so a stop in the middle leaves the
 * classification tables partly updated (or empty) while LocalCRSModuleData and DefinitionMetaData
 * still hold the old version. Nothing in those tables shows this, so the DLPPARAMS flag
 * DB_UPDATE_IN_PROGRESS is set before DlpSyncHandler may touch the database and deleted once the
 * update has ended; a flag still present at startup means the last update was interrupted.
 * It is also the task of the schedule DlpConstants.DLP_CRAWLER_SYNC_TASK, which runs syncDefinitions().
 */
public class DataClassificationEngineService implements SchedulerExecutionInterface {

    private static final Logger LOGGER = Logger.getLogger("DlpCrsLogger");
    private static final String SOURCE_CLASS = DataClassificationEngineService.class.getName();

    /**
     * DLPPARAMS name of the flag ("true") that marks a definitions database update in progress.
     */
    public static final String DB_UPDATE_IN_PROGRESS = "dlpDBUpdateInProgress";

    /**
     * Classpath resource with the host crawler settings of this module: baseFolder, crsFile,
     * moduleKeyName, syncFileType, definitionName, decryptionKey and baseurl. "${server.home}" in
     * a value is replaced by the absolute server home path; a System property "dlp-crawler.<key>"
     * overrides a value.
     */
    static final String CRAWLER_SETTINGS = "dlp-crawler.properties";

    /**
     * Called at every (non SaaS) startup before the post-PPM tasks. When the flag shows an
     * interrupted update, the stored If-Modified-Since of the DMS download is dropped, so the CRS
     * file is fetched again even if it did not change, and a full sync reinstalls the definitions
     * of the current CRS version (a full sync rewrites the module's tables even when the versions
     * already match). The flag stays when that full sync cannot finish, so the next startup (or
     * the next scheduled sync) runs a full sync again. Never throws.
     */
    public static void ifInterruptDLPDBUpdate() {
        String sourceMethod = "ifInterruptDLPDBUpdate";
        try {
            // Boolean.parseBoolean gives false for null, so an absent flag reads as no interrupted
            // update; only "true", in any case, counts as set.
            if (!Boolean.parseBoolean(DlpParamUtil.getDlpParameter(DB_UPDATE_IN_PROGRESS))) {
                LOGGER.log(Level.INFO, "{0} {1} No interrupted data classification DB update found", new Object[]{SOURCE_CLASS, sourceMethod});
                return;
            }
            LOGGER.log(Level.WARNING, "{0} {1} The last data classification DB update was interrupted; running a full sync", new Object[]{SOURCE_CLASS, sourceMethod});
            // This has to come before runSync, which downloads the CRS file first; otherwise an
            // unchanged file would not be fetched again.
            DlpSyncHelperUtil.getInstance().deleteIfModifiedSinceParam();
            // runSync would also force a full sync on its own, since it reads the flag that is
            // still set.
            int status = new DataClassificationEngineService().runSync(true);
            LOGGER.log(Level.INFO, "{0} {1} Full sync after interrupted DB update ended with status {2}", new Object[]{SOURCE_CLASS, sourceMethod, status});
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
        }
    }

    /**
     * The scheduled definitions sync (DlpConstants.DLP_CRAWLER_SYNC_TASK); failures are only logged.
     */
    @Override
    public void executeTask(Properties props) {
        try {
            syncDefinitions();
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, "executeTask", exception});
        }
    }

    /**
     * One definitions sync: incremental first, and a full sync when the handler answers FULL_SYNC.
     *
     * @return a DlpSyncHandler status (SUCCESS, DATA_UPTODATE, FAILED, FULL_SYNC, SCHEMA_CHANGE) or
     * the failing status of the CRS file download
     */
    public int syncDefinitions() throws Exception {
        return runSync(false);
    }

    /**
     * Downloads the CRS file, then runs synchronizeModule(fullSync), and synchronizeModule(true)
     * when an incremental run answers FULL_SYNC. A run that finds the in-progress flag already set
     * (an interrupted update not yet repaired) is a full sync. The downloaded files are always
     * cleaned up. The in-progress flag covers only the synchronizeModule calls; after a full sync,
     * which may have emptied the tables before it stopped, it is deleted only on SUCCESS.
     */
    int runSync(boolean fullSync) throws Exception {
        String sourceMethod = "runSync";
        DlpSyncHandler dlpSyncHandler = new DlpSyncHandler();
        // This is read before the try, so when the settings are missing runSync throws before any
        // download and no cleanup runs.
        dlpSyncHandler.addSyncProperties(getSyncProperties());
        try {
            int status = dlpSyncHandler.downloadCRSFile();
            // A failed download leaves the flag untouched, so an interrupted update stays marked
            // and is repaired by a later run.
            if (status != DlpSyncHandler.SUCCESS) {
                LOGGER.log(Level.WARNING, "{0} {1} CRS file download failed with status {2}; definitions not synced", new Object[]{SOURCE_CLASS, sourceMethod, status});
                return status;
            }
            // The flag is read before the next line sets it; reading it afterwards would turn
            // every run into a full sync.
            fullSync = fullSync || Boolean.parseBoolean(DlpParamUtil.getDlpParameter(DB_UPDATE_IN_PROGRESS));
            // It is set before synchronizeModule touches the database. If that call throws, the
            // flag is not deleted and survives to the next startup.
            DlpParamUtil.updateDlpParameter(DB_UPDATE_IN_PROGRESS, Boolean.TRUE.toString());
            status = dlpSyncHandler.synchronizeModule(fullSync);
            // Only an incremental run is retried; a full run answering FULL_SYNC returns that
            // status as it is.
            if (status == DlpSyncHandler.FULL_SYNC && !fullSync) {
                LOGGER.log(Level.INFO, "{0} {1} Incremental sync asked for a full sync", new Object[]{SOURCE_CLASS, sourceMethod});
                fullSync = true;
                status = dlpSyncHandler.synchronizeModule(true);
            }
            // An incremental run that escalated counts as full here. For example, an incremental
            // FAILED deletes the flag, while a full FAILED keeps it, so the next run is full
            // again.
            if (status == DlpSyncHandler.SUCCESS || !fullSync) {
                DlpParamUtil.deleteDlpParameter(DB_UPDATE_IN_PROGRESS);
            }
            LOGGER.log(Level.INFO, "{0} {1} Definitions sync (full : {2}) ended with status {3}", new Object[]{SOURCE_CLASS, sourceMethod, fullSync, status});
            return status;
        } finally {
            // This runs on every path out of the try: a failed download, any final status, or an
            // exception.
            dlpSyncHandler.downloadDirectoryCleanUp();
        }
    }

    /**
     * Reads the crawler settings resource; a missing resource is an IOException.
     */
    Properties getSyncProperties() throws IOException {
        Properties syncProperties = new Properties();
        try (InputStream inputStream = DataClassificationEngineService.class.getClassLoader().getResourceAsStream(CRAWLER_SETTINGS)) {
            if (inputStream == null) {
                throw new IOException("Crawler settings not found on the classpath : " + CRAWLER_SETTINGS);
            }
            syncProperties.load(inputStream);
        }
        // DlpSyncHandler builds its own paths from the same property; "server-home" is only the
        // fallback when it is unset.
        String serverHome = new File(System.getProperty("server.home", "server-home")).toPath().toAbsolutePath().normalize().toString().replace(File.separatorChar, '/');
        // A System property "dlp-crawler.<key>" overrides the resource's value (e.g. dlp-crawler.baseurl).
        for (String key : syncProperties.stringPropertyNames()) {
            // The override is applied before the placeholder replacement, so an override may also
            // contain ${server.home}. Only keys already in the resource can be overridden.
            syncProperties.setProperty(key, System.getProperty("dlp-crawler." + key, syncProperties.getProperty(key)).replace("${server.home}", serverHome));
        }
        return syncProperties;
    }
}
