// Stand-in for the host server's DMS download result; the feature, the destination file and the download status.
package com.me.devicemanagement.framework.server.dms;

import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;

/** What a DMS feature download produced. Glue: the constructor, {@link #getFeatureName()} and {@link #getDestination()}. */
public class DMSDownloadEvent {

    private final String featureName;
    private final String destination;
    private final DownloadStatus downloadStatus;

    public DMSDownloadEvent(String featureName, String destination, DownloadStatus downloadStatus) {
        this.featureName = featureName;
        this.destination = destination;
        this.downloadStatus = downloadStatus;
    }

    public DownloadStatus getDownloadStatus() {
        return downloadStatus;
    }

    public String getFeatureName() {
        return featureName;
    }

    public String getDestination() {
        return destination;
    }
}
