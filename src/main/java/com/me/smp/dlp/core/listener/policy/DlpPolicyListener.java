package com.me.smp.dlp.core.listener.policy;

/**
 * Listener for DLP policy changes, called by DlpPolicyHandler for operation 0 (associate), 1
 * (modify) and 2 (de-associate). The handler does not catch anything, so implementations must not
 * throw.
 */
public interface DlpPolicyListener {

  void associateDlpPolicy(DlpPolicyEvent dlpPolicyEvent);

  void modifyDlpPolicy(DlpPolicyEvent dlpPolicyEvent);

  /**
   * Called for operation 2. Anything thrown here reaches the caller of the handler unchanged.
   */
  void deAssociateDlpPolicy(DlpPolicyEvent dlpPolicyEvent);
}
