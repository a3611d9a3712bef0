package com.me.smp.dlp.core.listener.corpboundary;

/**
 * Listener for corporate boundary changes, called by CorpBoundaryHandler for operation 0 (create),
 * 1 (modify) and 2 (delete). The handler does not catch anything, so implementations must not
 * throw.
 */
public interface CorpBoundaryListener {

  /**
   * Called for operation 0. The event gives the boundary ID, the customer ID and the properties of
   * the change.
   */
  void createCorporateBoundary(CorpBoundaryEvent corpBoundaryEvent);

  void modifyCorporateBoundary(CorpBoundaryEvent corpBoundaryEvent);

  void deleteCorporateBoundary(CorpBoundaryEvent corpBoundaryEvent);
}
