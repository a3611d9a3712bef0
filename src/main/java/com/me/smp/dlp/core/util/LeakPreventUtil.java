/*
 * Names and saves leak-prevention templates in the LeakPrevention table. A default name is built
 * from a resource ID, and addUpdatePreventionTemplate either inserts a template or updates the
 * actions of the one whose PREVENTION_ID is given, returning the ID held afterwards by the
 * persistence layer.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;

public class LeakPreventUtil {
    public String getDefaultPreventionName(final Long resourceID){
        // Plain concatenation: resourceID 42 gives Default_DlpLeakPrevention_42, and a null ID
        // gives Default_DlpLeakPrevention_null.
        String leakPreventionName = "Default_DlpLeakPrevention_"+resourceID;

        return leakPreventionName;
    }

    public Long addUpdatePreventionTemplate(HashMap<String, Object> leakPreventionMap) throws DataAccessException {
        Long templateId = -1L;
        DataObject dataObject = null;

        // leakPreventionID must be a Long or null, since any other type fails this cast with
        // ClassCastException.
        dataObject = new DlpCommonUtil().getRecord("LeakPrevention", "PREVENTION_ID", (Long)leakPreventionMap.get("leakPreventionID"));
        Row row = null;

        // When the lookup finds no row, the new row goes into the DataObject the lookup returned
        // and carries the name, customer and creation fields that the update branch never changes.
        if (!(dataObject != null && !dataObject.isEmpty())) {
            row = new Row("LeakPrevention");
            row.set("PREVENTION_NAME", leakPreventionMap.get("preventionName"));
            row.set("CUSTOMER_ID", leakPreventionMap.get("customerID"));
            row.set("CREATED_USERID", leakPreventionMap.get("createdUserID"));
            row.set("MODIFIED_USERID", leakPreventionMap.get("modifiedUserID"));
            row.set("CREATED_TIME", leakPreventionMap.get("createdTime"));
            row.set("MODIFIED_TIME", leakPreventionMap.get("modifiedTime"));
            row.set("SCREEN_CAPTURE_ACTION", leakPreventionMap.get("screenCaptureAction"));
            row.set("EMAIL_ACTION", leakPreventionMap.get("emailAction"));
            row.set("FILE_ACCESS_ACTION", leakPreventionMap.get("fileAccessAction"));
            row.set("FILE_UPLOAD_ACTION", leakPreventionMap.get("fileUploadAction"));
            row.set("USB_ACTION", leakPreventionMap.get("usbTransferAction"));
            row.set("PRINT_ACTION", leakPreventionMap.get("printAction"));

            dataObject.addRow(row);
        }
        else {
            // Updates touch only the modifier stamp and the six action columns, so
            // PREVENTION_NAME, CUSTOMER_ID and the creator stay as first saved even if the map
            // carries new values.
            row = dataObject.getFirstRow("LeakPrevention");
            row.set("MODIFIED_USERID", leakPreventionMap.get("modifiedUserID"));
            row.set("MODIFIED_TIME", leakPreventionMap.get("modifiedTime"));
            row.set("SCREEN_CAPTURE_ACTION", leakPreventionMap.get("screenCaptureAction"));
            row.set("EMAIL_ACTION", leakPreventionMap.get("emailAction"));
            row.set("FILE_ACCESS_ACTION", leakPreventionMap.get("fileAccessAction"));
            row.set("FILE_UPLOAD_ACTION", leakPreventionMap.get("fileUploadAction"));
            row.set("USB_ACTION", leakPreventionMap.get("usbTransferAction"));
            row.set("PRINT_ACTION", leakPreventionMap.get("printAction"));

            dataObject.updateRow(row);
        }

        dataObject = SyMUtil.getPersistence().update(dataObject);
        // The ID comes from the DataObject the update returns, so the initial -1 is never
        // returned: either this line assigns the ID or an exception leaves the method.
        templateId = (Long)dataObject.getRow("LeakPrevention").get("PREVENTION_ID");

        return templateId;
    }
}
