/*
 * Creates two repeating DLP schedules, the daily task and the data classification definitions
 * sync, and does so only once. Both are built from one property map: the second keeps the first's
 * timing and swaps only its names, class and description. Both are then enabled or disabled
 * together, depending on whether the EndpointDLP add-on applies and the DLP add-on is enabled. A
 * private helper formats the current date as zero-padded month/day/year.
 */
package com.me.smp.dlp.core.service;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.dataclassengine.api.v1.service.DataClassificationEngineService;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.tasks.DlpDailyTask;

import java.util.Calendar;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpSchedulerService {
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

    /**
     * Pads single digits with one leading zero: 7 gives "07" and 12 gives "12". The initial "00"
     * is always overwritten.
     */
    private static String getNumber(int number) {
        String num = "00";
        if (number < 10) {
            num = "0" + number;
        } else {
            num = String.valueOf(number);
        }
        return num;
    }


    public void dlpDailyTask() {
        // Only the daily task's schedule is checked, so once it exists neither schedule is created
        // again and neither has its state changed.
        if (ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("DLPDailyTask")) {
            return;
        }
        HashMap schedulerProps = new HashMap();
        schedulerProps.put("workEngineId", "DLPDailyTask");
        schedulerProps.put("workflowName", "DLPDailyTask");
        schedulerProps.put("schedulerName", "DLPDailyTask");
        schedulerProps.put("operationType", String.valueOf(10016));
        schedulerProps.put("taskName", "DLPDailyTask");
        schedulerProps.put("className", DlpDailyTask.class.getCanonicalName());
        schedulerProps.put("description", "scheduled to perform daily dlp tasks");
        // Type Hourly, with timePeriod 24 and unitOfTime hours, gives a 24-hour interval.
        schedulerProps.put("schType", "Hourly");
        schedulerProps.put("timePeriod", "24");
        schedulerProps.put("unitOfTime", "hours");
        schedulerProps.put("skip_missed_schedule", "true");
        ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
        // The definitions sync schedule, switched on and off with this one (DlpConstants.SCHEDULE_TASKS).
        for (String key : new String[]{"workEngineId", "workflowName", "schedulerName", "taskName"}) {
            // The same map is reused, so operationType, schedule type, period and the skip flag
            // carry over to the sync schedule unchanged.
            schedulerProps.put(key, DlpConstants.DLP_CRAWLER_SYNC_TASK);
        }
        schedulerProps.put("className", DataClassificationEngineService.class.getCanonicalName());
        schedulerProps.put("description", "scheduled to sync the data classification definitions");
        ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);

        Boolean isAddOnApplicable = SecurityAddOnFlags.getInstance().isAddonApplicable("EndpointDLP");
        // Enabled only when both checks pass; a false from either one disables both schedules.
        Boolean state =  (isAddOnApplicable.booleanValue() && CustomerInfoUtil.isDLPAddonEnabled()) ? SchedulerConstants.ENABLE : SchedulerConstants.DISABLE;

        ApiFactoryProvider.getSchedulerAPI().setSchedulerState(state, "DLPDailyTask");
        ApiFactoryProvider.getSchedulerAPI().setSchedulerState(state, DlpConstants.DLP_CRAWLER_SYNC_TASK);
    }


    private String getDate() {
        Calendar c = Calendar.getInstance();
        // MONTH is zero-based, so 1 is added.
        String dd = getNumber(c.get(Calendar.DAY_OF_MONTH));
        String mn = getNumber(c.get(Calendar.MONTH) + 1);
        int yyyy = c.get(Calendar.YEAR);
        // Example: day 5 with Calendar.MONTH 2 gives "03/05/" followed by the year.
        String date = mn + "/" + dd + "/" + yyyy;
        LOGGER.log(Level.FINE, "Date for task {0}", date);
        return date;
    }
}
