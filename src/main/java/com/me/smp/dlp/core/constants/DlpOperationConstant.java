/*
 * Adds the operation code for the daily data loss prevention task to the framework's operation
 * constants.
 */
package com.me.smp.dlp.core.constants;

import com.me.devicemanagement.framework.server.general.OperationConstant;

public class DlpOperationConstant extends OperationConstant {
	public static final int DLP_DAILY_TASK = 10016;

    private DlpOperationConstant() {
    }
}
