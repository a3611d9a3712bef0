package com.me.smp.dlp.core.listener.dataGroup;

import com.me.smp.dlp.core.constants.DlpListenerConstants;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * This class is used to handle the DataGroupListeners , namely invoking the
 * actual listeners on an event
 *
 */
public class DataGroupHandler {

  protected final Logger logger = Logger.getLogger("DataLossPreventionLogger");

  /**
   * The list is static and shared by all DataGroupHandler instances; duplicates are kept, so a
   * listener added twice is invoked twice.
   */
  protected static List DATAGROUPLISTENERLIST = new ArrayList();

  // This Method adds any DataGroup listener to the DATAGROUPLISTENERLIST
  public void addDataGroupListener(DataGroupListener listener) {
    DATAGROUPLISTENERLIST.add(listener);
  }

  // The Following method invokes all the DataGroup Listeners when an Event
  // happened
  public void invokeDataGroupListeners(DataGroupEvent dataGroupEvent, int operation) {
    // Length is captured up front, so listeners added while dispatching are skipped for the
    // current event.
    int length = DATAGROUPLISTENERLIST.size();
    // Operation 0 creates, 1 modifies and 2 deletes; other values are ignored without error.
    if(operation==DlpListenerConstants.DATA_GROUP_ADDED){
      for (int i = 0; i < length; i++) {
        DataGroupListener listener = (DataGroupListener) DATAGROUPLISTENERLIST.get(i);
        listener.createDataGroup(dataGroupEvent);
      }
    }
    else if(operation==DlpListenerConstants.DATA_GROUP_MODIFIED){
      for (int i = 0; i < length; i++) {
        DataGroupListener listener = (DataGroupListener) DATAGROUPLISTENERLIST.get(i);
        listener.modifyDataGroup(dataGroupEvent);
      }
    }
    else if(operation==DlpListenerConstants.DATA_GROUP_DELETED){
      for (int i = 0; i < length; i++) {
        DataGroupListener listener = (DataGroupListener) DATAGROUPLISTENERLIST.get(i);
        listener.deleteDataGroup(dataGroupEvent);
      }
    }
  }
}
