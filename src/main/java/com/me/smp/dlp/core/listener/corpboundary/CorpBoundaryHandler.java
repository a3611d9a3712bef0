package com.me.smp.dlp.core.listener.corpboundary;

import com.me.smp.dlp.core.constants.DlpListenerConstants;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * This class is used to handle the CorpBoundaryListeners , namely invoking the
 * actual listeners on an event
 *
 */
public class CorpBoundaryHandler {

  protected final Logger logger = Logger.getLogger("DataLossPreventionLogger");

  /**
   * The list is static, so every handler instance shares one set of listeners; it is a raw,
   * unsynchronized ArrayList, and adding the same listener twice makes it run twice per event.
   */
  protected static List CORPBOUNDARYLISTENERLIST = new ArrayList();

  // This Method adds any corpboundary listener to the CORPBOUNDARYLISTENERLIST
  public void addCorpBoundaryListener(CorpBoundaryListener listener) {
    CORPBOUNDARYLISTENERLIST.add(listener);
  }

  // The Following method invokes all the CorpBoundary Listeners when an Event
  // happened
  public void invokeCorpBoundaryListeners(CorpBoundaryEvent corpBoundaryEvent, int operation) {
    // The size is read once before the loop, so a listener added during dispatch is not called for
    // this event.
    int length = CORPBOUNDARYLISTENERLIST.size();
    // Operation codes are 0 for create, 1 for modify and 2 for delete; any other value does
    // nothing.
    if(operation==DlpListenerConstants.CORP_BOUNDARY_ADDED){
      for (int i = 0; i < length; i++) {
        CorpBoundaryListener listener = (CorpBoundaryListener) CORPBOUNDARYLISTENERLIST.get(i);
        listener.createCorporateBoundary(corpBoundaryEvent);
      }
    }
    else if(operation==DlpListenerConstants.CORP_BOUNDARY_MODIFIED){
      for (int i = 0; i < length; i++) {
        CorpBoundaryListener listener = (CorpBoundaryListener) CORPBOUNDARYLISTENERLIST.get(i);
        listener.modifyCorporateBoundary(corpBoundaryEvent);
      }
    }
    else if(operation==DlpListenerConstants.CORP_BOUNDARY_DELETED){
      for (int i = 0; i < length; i++) {
        CorpBoundaryListener listener = (CorpBoundaryListener) CORPBOUNDARYLISTENERLIST.get(i);
        listener.deleteCorporateBoundary(corpBoundaryEvent);
      }
    }
  }
}
