// Stand-in for the host server's report-export settings; keeps the redaction type of manual and scheduled exports in <server.home>/conf/export-settings.properties.
package com.me.devicemanagement.framework.webclient.export;

import com.me.smp.examplehost.HostDb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExportSettingsUtil {
    private static final Logger LOGGER = Logger.getLogger(ExportSettingsUtil.class.getName());
    /** Result of a successful settings write. */
    public static final int WRITE_SUCCESS = 3001;
    /** Result of a failed settings write. */
    public static final int WRITE_FAILED = 3002;
    private static final String EXPORT_REDACT_TYPE = "export.redactType";
    private static final String SCHEDULE_REDACT_TYPE = "scheduleExport.redactType";

    /** Redaction type of manual exports; 0 when never set. */
    public static int getRedactTypeOfExportSettings() {
        return read(EXPORT_REDACT_TYPE);
    }

    /** Redaction type of scheduled-report exports; 0 when never set. */
    public static int getScheduleExportRedactType() {
        return read(SCHEDULE_REDACT_TYPE);
    }

    /** Stores the manual-export redaction type; 3001 when written, 3002 when the file could not be written. */
    public static int setRedactTypeOfExportSettings(int redactType) {
        return write(EXPORT_REDACT_TYPE, redactType);
    }

    /** Stores the scheduled-export redaction type; 3001 when written, 3002 when the file could not be written. */
    public static int setScheduleReportRedactType(int redactType) {
        return write(SCHEDULE_REDACT_TYPE, redactType);
    }

    private static Path file() {
        return HostDb.serverHome().resolve("conf").resolve("export-settings.properties");
    }

    private static synchronized Properties load() throws IOException {
        Properties props = new Properties();
        Path file = file();
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            }
        }
        return props;
    }

    private static synchronized int read(String key) {
        try {
            String value = load().getProperty(key);
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (IOException | NumberFormatException e) {
            LOGGER.log(Level.WARNING, "could not read export setting " + key, e);
            return 0;
        }
    }

    private static synchronized int write(String key, int value) {
        try {
            Properties props = load();
            props.setProperty(key, Integer.toString(value));
            Path file = file();
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                props.store(out, "export settings");
            }
            return WRITE_SUCCESS;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "could not write export setting " + key, e);
            return WRITE_FAILED;
        }
    }
}
