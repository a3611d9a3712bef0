/*
 * Carries the data handed to each DlpPolicyListener when a policy changes: policy ID, custom group
 * ID, customer ID and a Properties bag. All four are set in the constructor and can be read or
 * replaced through plain getters and setters.
 */
package com.me.smp.dlp.core.listener.policy;

import java.util.Properties;

public class DlpPolicyEvent {
  private Long policyID;
  private Long customGroupID;
  private Long customerID;
  /**
   * Stored as the reference passed in, and the getter returns that same object, so changes made
   * through it are seen by every later reader of this event.
   */
  private Properties dlpPolicyProps;


  public DlpPolicyEvent(Long policyID, Long customGroupID,Long customerID, Properties dlpPolicyProps){
    this.policyID=policyID;
    this.customGroupID=customGroupID;
    this.customerID=customerID;
    this.dlpPolicyProps=dlpPolicyProps;
  }

  public Long getPolicyID()
  {
    return policyID;
  }
  public void setPolicyID(Long policyID)
  {
    this.policyID = policyID;
  }

  
  public Long getCustomGroupID()
  {
    return customGroupID;
  }

  
  public void setCustomGroupID(Long customGroupID)
  {
    this.customGroupID = customGroupID;
  }

  
  public Properties getDlpPolicyProps()
  {
    return dlpPolicyProps;
  }

  
  public void setDlpPolicyProps(Properties dlpPolicyProps)
  {
    this.dlpPolicyProps = dlpPolicyProps;
  }

  
  public Long getCustomerID()
  {
    return customerID;
  }

  
  public void setCustomerID(Long customerID)
  {
    this.customerID = customerID;
  }
}
