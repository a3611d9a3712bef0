// Stand-in for the host server's general helpers; persistence and transactions through HostDb, server home from server.home, system and user parameters in the host tables SyMParameter and UserParams.
package com.me.devicemanagement.framework.server.util;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.UserTransaction;

import org.json.JSONException;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.smp.examplehost.HostDb;

/**
 * System parameters are rows of "SyMParameter"(PARAM_NAME, PARAM_VALUE); user parameters rows of
 * "UserParams"(USER_ID, PARAM_NAME, PARAM_VALUE). Both are read and upserted through the
 * persistence stand-in (so they join the thread's transaction when one is active).
 */
public class SyMUtil {

    private static final Logger LOGGER = Logger.getLogger(SyMUtil.class.getName());

    private static final String SYM_PARAMETER = "SyMParameter";
    private static final String USER_PARAMS = "UserParams";

    private static final Object PARAM_LOCK = new Object();

    private SyMUtil() {
    }

    /** The host's persistence service (H2 database of the current server home). */
    public static Persistence getPersistence() {
        return HostDb.getPersistence();
    }

    /** The transaction of the current thread: begin/commit/rollback drive the connection every persistence call of the thread uses. */
    public static UserTransaction getUserTransaction() {
        return HostDb.getUserTransaction();
    }

    /** The server home (System property server.home, default ./server-home) as a canonical absolute path. */
    public static String getInstallationDir() {
        File home = HostDb.serverHome().toFile();
        try {
            return home.getCanonicalPath();
        } catch (IOException e) {
            return home.getAbsolutePath();
        }
    }

    public static Long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static long getCurrentTimeInMillis() {
        return System.currentTimeMillis();
    }

    /** The JSON object the text holds; null (logged) when the text is null or not a JSON object. */
    public static JSONObject convertStringToJSONObject(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            LOGGER.log(Level.WARNING, "convertStringToJSONObject: not a JSON object: {0}", e.getMessage());
            return null;
        }
    }

    /** The value of the system parameter, read from the database; null when absent. */
    public static String getSyMParameterFromDB(String paramName) throws SyMException {
        try {
            Row row = getPersistence().get(SYM_PARAMETER, symParamCriteria(paramName)).getRow(SYM_PARAMETER);
            return row == null ? null : (String) row.get("PARAM_VALUE");
        } catch (Exception e) {
            throw new SyMException("cannot read system parameter " + paramName, e);
        }
    }

    /** Adds or updates the system parameter. */
    public static void updateSyMParameter(String paramName, String paramValue) throws SyMException {
        synchronized (PARAM_LOCK) {
            try {
                DataObject dataObject = getPersistence().get(SYM_PARAMETER, symParamCriteria(paramName));
                Row row = dataObject.getRow(SYM_PARAMETER);
                if (row == null) {
                    row = new Row(SYM_PARAMETER);
                    row.set("PARAM_NAME", paramName);
                    row.set("PARAM_VALUE", paramValue);
                    dataObject.addRow(row);
                } else {
                    row.set("PARAM_VALUE", paramValue);
                    dataObject.updateRow(row);
                }
                getPersistence().update(dataObject);
            } catch (Exception e) {
                throw new SyMException("cannot update system parameter " + paramName, e);
            }
        }
    }

    /** The value of the user's parameter; null when absent. */
    public static String getUserParameter(Long userId, String paramName) throws SyMException {
        try {
            Row row = getPersistence().get(USER_PARAMS, userParamCriteria(userId, paramName)).getRow(USER_PARAMS);
            return row == null ? null : (String) row.get("PARAM_VALUE");
        } catch (Exception e) {
            throw new SyMException("cannot read user parameter " + paramName + " of user " + userId, e);
        }
    }

    /** Adds or updates the user's parameter. */
    public static void updateUserParameter(Long userId, String paramName, String paramValue) throws SyMException {
        synchronized (PARAM_LOCK) {
            try {
                DataObject dataObject = getPersistence().get(USER_PARAMS, userParamCriteria(userId, paramName));
                Row row = dataObject.getRow(USER_PARAMS);
                if (row == null) {
                    row = new Row(USER_PARAMS);
                    row.set("USER_ID", userId);
                    row.set("PARAM_NAME", paramName);
                    row.set("PARAM_VALUE", paramValue);
                    dataObject.addRow(row);
                } else {
                    row.set("PARAM_VALUE", paramValue);
                    dataObject.updateRow(row);
                }
                getPersistence().update(dataObject);
            } catch (Exception e) {
                throw new SyMException("cannot update user parameter " + paramName + " of user " + userId, e);
            }
        }
    }

    private static Criteria symParamCriteria(String paramName) {
        return new Criteria(Column.getColumn(SYM_PARAMETER, "PARAM_NAME"), paramName, QueryConstants.EQUAL);
    }

    private static Criteria userParamCriteria(Long userId, String paramName) {
        return new Criteria(Column.getColumn(USER_PARAMS, "USER_ID"), userId, QueryConstants.EQUAL)
                .and(Column.getColumn(USER_PARAMS, "PARAM_NAME"), paramName, QueryConstants.EQUAL);
    }
}
