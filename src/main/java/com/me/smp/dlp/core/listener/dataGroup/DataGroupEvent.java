package com.me.smp.dlp.core.listener.dataGroup;

import java.util.HashMap;
import java.util.Properties;

/**
 * Carries the changed data groups (data group ID to data group name), the customer and the
 * properties of the change to each DataGroupListener.
 */
public class DataGroupEvent {
  /**
   * Keys are data group IDs and values their names. The map is stored as given and is not copied.
   */
  private HashMap<Long, String> dataGroupMap;
  private Long customerID;
  private Properties dataGroupProps;

  /**
   * No argument is checked, so any of them may be null.
   */
  public DataGroupEvent(HashMap<Long, String> dataGroupMap, Long customerID, Properties dataGroupProps) {
    this.dataGroupMap = dataGroupMap;
    this.customerID = customerID;
    this.dataGroupProps = dataGroupProps;
  }

  /**
   * Returns the stored map itself, so a change to it shows in every later reader.
   */
  public HashMap<Long, String> getDataGroupMap()
  {
    return dataGroupMap;
  }

  public Long getCustomerID()
  {
    return customerID;
  }

  public Properties getDataGroupProps()
  {
    return dataGroupProps;
  }
}
