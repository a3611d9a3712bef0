// Stand-in for the host server's audit/archive setting constants; module ids of the shared AuditSetting table, retention defaults and the default archive folders under server home.
package com.me.smp.common.constants;

import com.me.smp.examplehost.HostDb;

import java.io.File;
import java.io.IOException;

/**
 * Constants of the audit settings that several security modules keep in the host table
 * AuditSetting (one row per customer and MODULE_ID).
 * <p>The default archive folder is {@code <server home>/DLPArchive}, made canonical (callers compare
 * it with canonical, lower-cased paths). It is fixed when this class is first used, so a server
 * home changed later in the same JVM is not reflected here.
 */
public final class AuditSettingConstants {

    /** AuditSetting.MODULE_ID of the DLP event-audit report settings. */
    public static final Integer EVENT_AUDIT_SETTING_MODULE_ID = 1;
    /** AuditSetting.MODULE_ID of the sensitive-event mail notification settings. */
    public static final Integer SENSITIVE_EVENT_NOTIFICATION_MODULE_ID = 2;
    /** Module id of the DLP event-data archive settings. */
    public static final Integer DLP_EVENT_DATA_ARCHIVE_MODULE_ID = 3;

    /** Days the event audit data is kept when nothing is stored. */
    public static final Integer DEFAULT_DAYS_TO_RETAIN = 30;
    /** Days archived files (and audit rows, when nothing is stored) are kept. */
    public static final Integer DEFAULT_FILE_DAYS_TO_RETAIN = 90;
    /** Whether the audit report is on when nothing is stored. */
    public static final Boolean DEFAULT_REPORT_STATE = Boolean.TRUE;

    /** Default archive base folder: {@code <server home>/DLPArchive} (canonical). */
    public static final String DLP_ARCHIVE_DEFAULT_BASE_PATH = canonical(new File(HostDb.serverHome().toFile(), "DLPArchive"));
    /** Default folder of archived event audit files. */
    public static final String DLP_EVENT_ARCHIVE_DEFAULT_PATH = DLP_ARCHIVE_DEFAULT_BASE_PATH + File.separator + "EventAuditData";
    /** Default folder of archived e-mail audit files. */
    public static final String DLP_EMAIL_ARCHIVE_DEFAULT_PATH = DLP_ARCHIVE_DEFAULT_BASE_PATH + File.separator + "EmailAuditData";

    private AuditSettingConstants() {
    }

    private static String canonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }
}
