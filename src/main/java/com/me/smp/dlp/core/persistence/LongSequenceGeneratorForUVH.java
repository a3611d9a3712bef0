package com.me.smp.dlp.core.persistence;

import com.adventnet.db.persistence.LongSequenceGenerator;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

public class LongSequenceGeneratorForUVH extends LongSequenceGenerator
{
  protected Long startValue = 1000001L;
  /**
   * Returns the default start value of the sequence
   * @return The start value - a Long
   */
  @Override
  public Object getStartValue()
  {
    // In SAS mode the parent's start value is kept; otherwise sequences begin at 1000001.
    return CustomerInfoUtil.isSAS() ? super.getStartValue() : LongSequenceGeneratorForUVH.this.startValue;
  }
}
