// Stand-in for the host server's download result; the status code (0 = success) and a message.
package com.me.devicemanagement.framework.server.downloadmgr;

/**
 * Result of a download. Status codes: {@value #SUCCESS} success, {@value #FAILED} the source could
 * not be read or the file not written, {@value #URL_NOT_ALLOWED} the URL is neither a {@code file:}
 * URL nor {@code http://127.0.0.1}.
 * <p>Glue: the constructor, the constants and {@link #getMessage()}.
 */
public class DownloadStatus {

    public static final int SUCCESS = 0;
    public static final int FAILED = 10008;
    public static final int URL_NOT_ALLOWED = 10009;

    private final int status;
    private final String message;

    public DownloadStatus(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DownloadStatus[" + status + ", " + message + "]";
    }
}
