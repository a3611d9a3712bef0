// Stand-in for the host server's event log (audit trail); each event becomes a row of the host table EventLog.
package com.me.devicemanagement.framework.server.eventlog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.examplehost.HostSession;

/**
 * {@code addEvent} adds a row to "EventLog"(EVENT_ID generated, EVENT_CODE, USER_NAME, REMARKS,
 * CUSTOMER_ID, EVENT_TIME): the event id the module passes (40000...) is EVENT_CODE, the customer
 * is the one bound to the thread, REMARKS is the remarks text as {@link I18N#getMsg} renders the
 * remarks key with its arguments. A failure to write is logged and never reaches the caller, as
 * the audit trail must not break the operation it records.
 */
public class DCEventLogUtil {

    private static final Logger LOGGER = Logger.getLogger(DCEventLogUtil.class.getName());

    private static final String TABLE = "EventLog";

    private static final DCEventLogUtil INSTANCE = new DCEventLogUtil();

    private DCEventLogUtil() {
    }

    public static DCEventLogUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Records an event.
     *
     * @param eventCode  the event id (e.g. 40006 data group created)
     * @param userName   login name of the user who caused it (null for a system sync)
     * @param resources  affected resources; unused by this host (the module passes null)
     * @param remarksKey message key of the remarks
     * @param remarksArgs argument of the remarks: null, a text (String, StringBuilder...) or a
     *                   collection of texts (joined with ", " into one argument)
     * @param i18nRemarks true when remarksKey is a message key to render with its argument; false
     *                   stores it as plain text followed by the argument
     */
    public void addEvent(int eventCode, String userName, Object resources, String remarksKey, Object remarksArgs, boolean i18nRemarks) {
        Object[] args = remarksArgs == null ? new Object[0] : new Object[]{argumentText(remarksArgs)};
        String remarks;
        if (i18nRemarks) {
            remarks = I18N.getMsg(remarksKey, args);
        } else {
            remarks = args.length == 0 ? remarksKey : remarksKey + " " + args[0];
        }
        try {
            DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
            Row row = new Row(TABLE);
            row.set("EVENT_CODE", eventCode);
            row.set("USER_NAME", userName);
            row.set("REMARKS", remarks);
            row.set("CUSTOMER_ID", HostSession.customerId());
            row.set("EVENT_TIME", System.currentTimeMillis());
            dataObject.addRow(row);
            SyMUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "cannot write event " + eventCode + " (" + remarks + ") to " + TABLE, e);
        }
    }

    private static String argumentText(Object remarksArgs) {
        if (remarksArgs instanceof Collection) {
            List<String> parts = new ArrayList<>();
            for (Object part : (Collection<?>) remarksArgs) {
                parts.add(String.valueOf(part));
            }
            return String.join(", ", parts);
        }
        return remarksArgs.toString();
    }
}
