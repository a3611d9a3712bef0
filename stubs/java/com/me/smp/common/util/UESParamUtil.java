// Stand-in for the host server's UES key/value parameters; kept in the host's SyMParameter table under the name prefix "ues.".
package com.me.smp.common.util;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Product-wide (UES) parameters. They share the host's system-parameter table (SyMParameter,
 * through SyMUtil) with the other system parameters; the stored name is {@code "ues." + name}
 * so the two sets cannot collide.
 */
public final class UESParamUtil {

    private static final Logger LOGGER = Logger.getLogger(UESParamUtil.class.getName());
    private static final String PREFIX = "ues.";

    private UESParamUtil() {
    }

    /** The stored value; null when the parameter is absent or cannot be read. */
    public static String getUESParameter(String paramName) {
        try {
            return SyMUtil.getSyMParameterFromDB(PREFIX + paramName);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read UES parameter " + paramName, e);
            return null;
        }
    }

    /** Adds the parameter or replaces its value; a failure is logged. */
    public static void addOrUpdateUESParameter(String paramName, String paramValue) {
        try {
            SyMUtil.updateSyMParameter(PREFIX + paramName, paramValue);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot store UES parameter " + paramName, e);
        }
    }
}
