// Stand-in for the host server's one-line security audit logger; writes one line per entry through java.util.logging.
package com.me.devicemanagement.framework.server.logger.seconelinelogger;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

/**
 * Each entry becomes one line {@code [module] [operation] details} on the logger
 * "SecurityOneLineLogger".
 */
public class SecurityOneLineLogger {

    private static final Logger LOGGER = Logger.getLogger("SecurityOneLineLogger");

    private SecurityOneLineLogger() {
    }

    public static void log(String module, String operation, JSONObject details, Level level) {
        String text = details == null ? "{}" : details.toJSONString();
        LOGGER.log(level, "[{0}] [{1}] {2}", new Object[]{module, operation, oneLine(text)});
    }

    public static void log(String module, String operation, String messageFormat, Object[] args, Level level) {
        String text = args == null || args.length == 0 ? String.valueOf(messageFormat) : MessageFormat.format(messageFormat, args);
        LOGGER.log(level, "[{0}] [{1}] {2}", new Object[]{module, operation, oneLine(text)});
    }

    private static String oneLine(String text) {
        return text.replace('\r', ' ').replace('\n', ' ');
    }
}
