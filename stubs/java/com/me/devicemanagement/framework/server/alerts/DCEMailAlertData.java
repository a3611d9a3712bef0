// Stand-in for the host server's e-mail alert data producer base; a module builds the alert's DataObject, sets the subject and writes the XML data file the mail is made from.
package com.me.devicemanagement.framework.server.alerts;

import com.adventnet.persistence.DataObject;

import org.json.JSONObject;

public abstract class DCEMailAlertData {
    /** The mail subject; set by createEmailAlertDO. */
    protected String mailSubject;

    /** The alert's data for the alert JSON the caller passed (the DataObject argument may be null). */
    public abstract DataObject createEmailAlertDO(JSONObject alert, DataObject dataObject) throws Exception;

    /** Writes the alert's data as XML to the path; false when nothing was written. */
    public abstract boolean generateXMLDataFile(String path, DataObject dataObject) throws Exception;
}
