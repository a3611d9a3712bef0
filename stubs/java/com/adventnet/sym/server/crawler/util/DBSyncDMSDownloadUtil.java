// Stand-in for the host server's central-repository (DMS) feature downloader; copies a feature's file from its configured URL (file: or http://127.0.0.1) and records the source's modified time in the host's DMSStaticParams table.
package com.adventnet.sym.server.crawler.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.dms.DMSDownloadEvent;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.smp.examplehost.HostConfig;
import com.me.smp.examplehost.HostDb;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Downloads a DMS feature's file (e.g. "dlp-crs-meta-data", the CRS meta data of the DLP
 * definitions). The feature's URL is the System property {@code dms.url.<feature>}, else the key
 * {@code dms.url.<feature>} of dlp-module.properties; {@code ${server.home}} in it stands for the
 * absolute server home. The copy is made by {@code DownloadManager} (file: URLs and
 * http://127.0.0.1 only).
 * <p>With {@code useIfModifiedSince} the source's modified time is recorded after a successful
 * download as the DMSStaticParams row {@value #IF_MODIFIED_SINCE}; when the recorded time equals
 * the source's current one and the destination file is already there, nothing is copied and the
 * download counts as done. Deleting the row forces the next copy.
 * <p>The last two arguments are optional (null): request properties, whose "url" replaces the
 * configured URL; and a Properties filled with "url", "status" and "destination".
 */
public final class DBSyncDMSDownloadUtil {

    private static final Logger LOGGER = Logger.getLogger(DBSyncDMSDownloadUtil.class.getName());
    private static final DBSyncDMSDownloadUtil INSTANCE = new DBSyncDMSDownloadUtil();

    public static final String URL_KEY_PREFIX = "dms.url.";
    public static final String IF_MODIFIED_SINCE = "db-sync.ifModifiedSince";

    private DBSyncDMSDownloadUtil() {
    }

    public static DBSyncDMSDownloadUtil getInstance() {
        return INSTANCE;
    }

    public DMSDownloadEvent downloadFile(String featureName, String destFile, boolean useIfModifiedSince,
                                         Properties requestProps, Properties resultProps) {
        String url = requestProps == null ? null : requestProps.getProperty("url");
        if (url == null) {
            url = featureUrl(featureName);
        }
        DownloadStatus status;
        if (url == null) {
            status = new DownloadStatus(DownloadStatus.FAILED, "No DMS URL configured for feature " + featureName);
            LOGGER.log(Level.WARNING, status.getMessage());
        } else {
            status = download(url, destFile, useIfModifiedSince);
        }
        if (resultProps != null) {
            if (url != null) {
                resultProps.setProperty("url", url);
            }
            resultProps.setProperty("status", String.valueOf(status.getStatus()));
            if (destFile != null) {
                resultProps.setProperty("destination", destFile);
            }
        }
        return new DMSDownloadEvent(status);
    }

    private DownloadStatus download(String url, String destFile, boolean useIfModifiedSince) {
        long sourceModified = -1L;
        if (useIfModifiedSince) {
            try {
                sourceModified = DownloadManager.getInstance().lastModified(url);
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "No modified time for " + url, e);
            }
            String recorded = readIfModifiedSince();
            if (sourceModified >= 0 && String.valueOf(sourceModified).equals(recorded)
                    && destFile != null && new File(destFile).isFile()) {
                LOGGER.log(Level.INFO, "{0} not modified since {1}; {2} kept", new Object[]{url, recorded, destFile});
                return new DownloadStatus(DownloadStatus.SUCCESS, "Not modified: " + url);
            }
        }
        DownloadStatus status = DownloadManager.getInstance().downloadFile(url, destFile);
        if (useIfModifiedSince && status.getStatus() == DownloadStatus.SUCCESS && sourceModified >= 0) {
            writeIfModifiedSince(String.valueOf(sourceModified));
        }
        return status;
    }

    private static String featureUrl(String featureName) {
        String key = URL_KEY_PREFIX + featureName;
        String url = System.getProperty(key);
        if (url == null) {
            url = HostConfig.get(key);
        }
        if (url != null && url.contains("${server.home}")) {
            url = url.replace("${server.home}", HostDb.serverHome().toAbsolutePath().normalize().toString().replace('\\', '/'));
        }
        return url;
    }

    private static Criteria paramCriteria() {
        return new Criteria(Column.getColumn("DMSStaticParams", "PARAM_NAME"), IF_MODIFIED_SINCE, QueryConstants.EQUAL, false);
    }

    private static String readIfModifiedSince() {
        try {
            Row row = DataAccess.get("DMSStaticParams", paramCriteria()).getRow("DMSStaticParams");
            return row == null ? null : (String) row.get("PARAM_VALUE");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read " + IF_MODIFIED_SINCE, e);
            return null;
        }
    }

    private static void writeIfModifiedSince(String value) {
        try {
            DataObject dataObject = DataAccess.get("DMSStaticParams", paramCriteria());
            Row row = dataObject.getRow("DMSStaticParams");
            if (row == null) {
                row = new Row("DMSStaticParams");
                row.set("PARAM_NAME", IF_MODIFIED_SINCE);
                row.set("PARAM_VALUE", value);
                dataObject.addRow(row);
            } else {
                row.set("PARAM_VALUE", value);
                dataObject.updateRow(row);
            }
            DataAccess.update(dataObject);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot record " + IF_MODIFIED_SINCE, e);
        }
    }
}
