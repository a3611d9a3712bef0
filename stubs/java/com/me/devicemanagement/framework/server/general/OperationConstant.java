// Stand-in for the host server's operation-id constants; an empty base class the module's own constants extend.
package com.me.devicemanagement.framework.server.general;

/**
 * Holder of operation ids; the module's DlpOperationConstant extends it and adds its own
 * (DLP_DAILY_TASK = 10016).
 */
public class OperationConstant {

    protected OperationConstant() {
    }
}
