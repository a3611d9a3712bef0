/*
 * Passes DLP policy changes on to registered DlpPolicyListener objects. Listeners join through
 * addDlpPolicyListener, and invokeDlpPolicyListeners calls the method that matches the operation
 * code on each one, in registration order. The list is static, so every handler instance shares
 * it.
 */
package com.me.smp.dlp.core.listener.policy;

import com.me.smp.dlp.core.constants.DlpListenerConstants;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class DlpPolicyHandler
{

  protected final Logger logger = Logger.getLogger("DataLossPreventionLogger");

  /**
   * Raw list holding the registered listeners; each element is cast back to DlpPolicyListener when
   * invoked.
   */
  protected static List DLPPOLICYLISTENERLIST = new ArrayList();

  // This Method adds any DlpPolicy listener to the DLPPOLICYLISTENERLIST
  public void addDlpPolicyListener(DlpPolicyListener listener)
  {
    DLPPOLICYLISTENERLIST.add(listener);
  }

  // The Following method invokes all the Dlp Policy Listeners when an Event
  // happened
  public void invokeDlpPolicyListeners(DlpPolicyEvent dlpPolicyEvent, int operation)
  {
    // The size is read once, so a listener added during this call is not invoked in it. An
    // operation code that matches none of the three constants calls no listener.
    int length = DLPPOLICYLISTENERLIST.size();
    if (operation == DlpListenerConstants.DLP_POLICY_ASSOCIATE) {
      for (int i = 0; i < length; i++) {
        DlpPolicyListener listener = (DlpPolicyListener) DLPPOLICYLISTENERLIST.get(i);
        listener.associateDlpPolicy(dlpPolicyEvent);
      }
    }
    else if (operation == DlpListenerConstants.DLP_POLICY_MODIFY) {
      for (int i = 0; i < length; i++) {
        DlpPolicyListener listener = (DlpPolicyListener) DLPPOLICYLISTENERLIST.get(i);
        listener.modifyDlpPolicy(dlpPolicyEvent);
      }
    }
    else if (operation == DlpListenerConstants.DLP_POLICY_DEASSOCIATE) {
      for (int i = 0; i < length; i++) {
        DlpPolicyListener listener = (DlpPolicyListener) DLPPOLICYLISTENERLIST.get(i);
        listener.deAssociateDlpPolicy(dlpPolicyEvent);
      }
    }
  }
}
