package com.me.smp.dlp.core.listener.dataGroup;

/**
 * Listener for data group changes, called by DataGroupHandler for operation 0 (create), 1 (modify)
 * and 2 (delete). The handler does not catch anything, so implementations must not throw.
 */
public interface DataGroupListener {

  void createDataGroup(DataGroupEvent dataGroupEvent);

  void modifyDataGroup(DataGroupEvent dataGroupEvent);

  /**
   * Called for operation 2. DlpDataGroupListenerImpl queues the event with type 2 and keeps its
   * "policyIDs" property.
   */
  void deleteDataGroup(DataGroupEvent dataGroupEvent);
}
