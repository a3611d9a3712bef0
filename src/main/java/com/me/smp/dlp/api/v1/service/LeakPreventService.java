/*
 * Reads, saves and deletes leak prevention policies. A read turns a LeakPrevention row into a map
 * keyed by API field names. A save stores the policy through LeakPreventUtil and then regenerates
 * that policy's JSON file for the customer. A delete removes the record and then its JSON file.
 * Each method logs failures at SEVERE and rethrows them.
 */
package com.me.smp.dlp.api.v1.service;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.smp.dlp.core.filehandling.DlpCollnFileHandling;
import com.me.smp.dlp.core.util.DlpCommonUtil;
import com.me.smp.dlp.core.util.LeakPreventUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LeakPreventService {
     private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
     private static final String SOURCE_CLASS = LeakPreventService.class.getName();


     /**
      * Returns an empty map when no record has the ID, so callers must check for emptiness rather
      * than null. Column names are mapped to API keys: for example, USB_ACTION becomes
      * usbTransferAction.
      */
     public HashMap<String,Object> getPreventionPolicy(Long preventionID) throws Exception {
          /*
          * class : <<SOURCE_CLASS>> method : <<SOURCE_METHOD>> Exception : <<EXCEPTION>>
          * */
          String sourceMethod = "getPreventionPolicy";
          HashMap<String,Object> leakPreventionMap = new HashMap<>();
          try {
               DlpCommonUtil dlpCommonUtil = new DlpCommonUtil();
               DataObject preventionDO = dlpCommonUtil.getRecord("LeakPrevention", "PREVENTION_ID", preventionID);
               if (preventionDO != null && !preventionDO.isEmpty()) {
                    Row row = preventionDO.getFirstRow("LeakPrevention");
                    leakPreventionMap.put("leakPreventionID", row.get("PREVENTION_ID"));
                    leakPreventionMap.put("screenCaptureAction", row.get("SCREEN_CAPTURE_ACTION"));
                    leakPreventionMap.put("emailAction", row.get("EMAIL_ACTION"));
                    leakPreventionMap.put("fileAccessAction", row.get("FILE_ACCESS_ACTION"));
                    leakPreventionMap.put("fileUploadAction", row.get("FILE_UPLOAD_ACTION"));
                    leakPreventionMap.put("usbTransferAction", row.get("USB_ACTION"));
                    leakPreventionMap.put("printAction", row.get("PRINT_ACTION"));
               }
               return leakPreventionMap;
          } catch (Exception exception) {
               LOGGER.log(Level.SEVERE,"class : {0} method : {1} Exception : {2}",new Object[]{SOURCE_CLASS,sourceMethod,exception});
               throw exception;
          }
     }

     public Long addUpdatePreventionPolicy(HashMap<String,Object> leakPreventionMap, Long customerID) throws DataAccessException {
          /*
           * class : <<SOURCE_CLASS>> method : <<SOURCE_METHOD>> Exception : <<EXCEPTION>>
           * */
          String sourceMethod = "addUpdatePreventionPolicy";
          try{
               LeakPreventUtil leakPreventUtil = new LeakPreventUtil();
               // The ID comes back from the utility, so a newly created policy's JSON file is
               // generated for the ID it was stored under.
               Long preventionID = leakPreventUtil.addUpdatePreventionTemplate(leakPreventionMap);
               // Runs only after the database write. If JSON generation fails, the stored policy
               // remains and the exception still reaches the caller.
               new DlpCollnFileHandling().generateLeakPreventionJSON(preventionID, customerID);
               return preventionID;
          } catch (Exception exception){
               LOGGER.log(Level.SEVERE,"class : {0} method : {1} Exception : {2}",new Object[]{SOURCE_CLASS,sourceMethod,exception});
               throw exception;
          }
     }

     public void deletePreventionPolicy(Long preventionID, Long customerID) throws DataAccessException {
          /*
           * class : <<SOURCE_CLASS>> method : <<SOURCE_METHOD>> Exception : <<EXCEPTION>>
           * */
          String sourceMethod = "deletePreventionPolicy";
          try{
               DlpCommonUtil dlpCommonUtil = new DlpCommonUtil();
               // The record is deleted before the JSON file. If the record delete fails, the file
               // is left untouched.
               dlpCommonUtil.deleteRecord("LeakPrevention", "PREVENTION_ID", preventionID);
               new DlpCollnFileHandling().deleteLeakPreventionJSON(preventionID, customerID);
          } catch (Exception exception){
               LOGGER.log(Level.SEVERE,"class : {0} method : {1} Exception : {2}",new Object[]{SOURCE_CLASS,sourceMethod,exception});
               throw exception;
          }
     }
}
