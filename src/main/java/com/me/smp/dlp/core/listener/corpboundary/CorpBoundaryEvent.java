package com.me.smp.dlp.core.listener.corpboundary;

import java.util.Properties;

/**
 * Carries the boundary, the customer and optional properties to each CorpBoundaryListener.
 * Properties are null when the two-argument constructor is used.
 */
public class CorpBoundaryEvent {
  private Long boundaryID;
  private Long customerID;
  private Properties corpBoundaryProps;

  public CorpBoundaryEvent(Long boundaryID, Long customerID) {
    this(boundaryID, customerID, null);
  }

  public CorpBoundaryEvent(Long boundaryID, Long customerID, Properties corpBoundaryProps) {
    this.boundaryID = boundaryID;
    this.customerID = customerID;
    this.corpBoundaryProps = corpBoundaryProps;
  }

  public Long getBoundaryID()
  {
    return boundaryID;
  }

  public Long getCustomerID()
  {
    return customerID;
  }

  /**
   * Returns the Properties object itself, not a copy, so a listener that changes it changes what
   * later listeners see.
   */
  public Properties getCorpBoundaryProps()
  {
    return corpBoundaryProps;
  }
}
