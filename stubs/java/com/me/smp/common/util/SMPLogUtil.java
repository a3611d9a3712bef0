// Stand-in for the host server's logging helper; writes one java.util.logging record with parameters and the exception.
package com.me.smp.common.util;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class SMPLogUtil {

    private SMPLogUtil() {
    }

    /** Logs the message (a MessageFormat pattern) with its parameters and the throwable. */
    public static void addLog(Logger logger, Level level, String message, Object[] params, Throwable thrown) {
        if (logger == null || !logger.isLoggable(level)) {
            return;
        }
        LogRecord record = new LogRecord(level, message);
        record.setLoggerName(logger.getName());
        record.setParameters(params);
        record.setThrown(thrown);
        logger.log(record);
    }
}
