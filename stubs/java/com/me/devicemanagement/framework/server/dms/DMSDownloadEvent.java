// Stand-in for the host server's DMS download result; the status of one feature download.
package com.me.devicemanagement.framework.server.dms;

import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;

/** What a DMS feature download produced. Glue: the constructor (DBSyncDMSDownloadUtil). */
public class DMSDownloadEvent {

    private final DownloadStatus downloadStatus;

    public DMSDownloadEvent(DownloadStatus downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public DownloadStatus getDownloadStatus() {
        return downloadStatus;
    }
}
