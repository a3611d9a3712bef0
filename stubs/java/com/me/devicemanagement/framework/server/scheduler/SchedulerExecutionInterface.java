// Stand-in for the host server's scheduled-task entry point; the host scheduler (SchedulerAPI) calls executeTask on a new instance.
package com.me.devicemanagement.framework.server.scheduler;

import java.util.Properties;

public interface SchedulerExecutionInterface {

    /** Runs the task; props are the schedule's properties or the task properties of a one-shot run. */
    void executeTask(Properties props);
}
