// Stand-in for the host server's scheduler constants; the enable/disable states passed to setSchedulerState.
package com.me.devicemanagement.framework.server.scheduler;

public class SchedulerConstants {

    public static final Boolean ENABLE = Boolean.TRUE;
    public static final Boolean DISABLE = Boolean.FALSE;

    private SchedulerConstants() {
    }
}
