// Stand-in for the host server's scheduler API (ApiFactoryProvider.getSchedulerAPI()); keeps schedules in memory per server home, runs enabled ones on a background timer and one-shot tasks on named pools.
package com.me.devicemanagement.framework.server.scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.examplehost.HostSession;

/**
 * Schedules.
 * <ul>
 * <li>{@link #createScheduler(HashMap)} records a schedule under its "schedulerName" (else
 * "taskName", else "workflowName") with all its properties, its task class ("className", a
 * {@link SchedulerExecutionInterface}) and its period: "timePeriod" x "unitOfTime"
 * (seconds/minutes/hours/days), or one hour for schType "Hourly", one day for "Daily", seven days
 * for "Weekly". A new schedule is enabled.</li>
 * <li>An enabled schedule runs {@code executeTask(props)} on a new instance of its class every
 * period on a background timer (first run one period after it was enabled; with
 * skip_missed_schedule "true" the next run is one period after the previous one ended). The props
 * are the schedule's properties. {@link #setSchedulerState(boolean, String)} enables (starts the
 * timer) or disables (stops it).</li>
 * <li>Schedules are kept in memory for the current server home: when {@code server.home} changes
 * (tests), the previous schedules are stopped and forgotten.</li>
 * </ul>
 * One-shot tasks: {@link #executeAsynchronously} runs {@code executeTask(taskProps)} of the class
 * once on the named pool (2 threads per pool), at taskInfo "schedulerTime" (epoch millis) when
 * that is in the future, with the caller's customer and user bound to the worker thread.
 * <p>
 * Glue for the example host and tests: {@link #isSchedulerEnabled(String)},
 * {@link #getSchedulePeriodMillis(String)},
 * {@link #runScheduleNow(String)}, {@link #awaitAsyncIdle(long)}.
 */
public class SchedulerAPI {

    private static final Logger LOGGER = Logger.getLogger(SchedulerAPI.class.getName());

    private static final SchedulerAPI INSTANCE = new SchedulerAPI();

    private static final int POOL_THREADS = 2;

    private static final class Schedule {
        final String name;
        final Map<String, String> props;
        final String className;
        final long periodMillis;
        final boolean fixedDelay;
        boolean enabled;
        ScheduledFuture<?> future;

        Schedule(String name, Map<String, String> props, String className, long periodMillis, boolean fixedDelay) {
            this.name = name;
            this.props = props;
            this.className = className;
            this.periodMillis = periodMillis;
            this.fixedDelay = fixedDelay;
        }
    }

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemonThreads("host-scheduler"));
    private final Map<String, ExecutorService> pools = new HashMap<>();

    /** Schedules of the server home {@link #scheduleHome}, by name. */
    private final Map<String, Schedule> schedules = new LinkedHashMap<>();
    private String scheduleHome;

    private final Object asyncMonitor = new Object();
    private int asyncPending;

    public static SchedulerAPI getInstance() {
        return INSTANCE;
    }

    // ---------------------------------------------------------------- members the module calls

    /** Records (or replaces) a schedule; see the class comment for the keys read. */
    public void createScheduler(HashMap props) {
        Map<String, String> copy = new LinkedHashMap<>();
        for (Object key : props.keySet()) {
            Object value = props.get(key);
            if (key != null && value != null) {
                copy.put(key.toString(), value.toString());
            }
        }
        String name = firstOf(copy, "schedulerName", "taskName", "workflowName");
        if (name == null) {
            throw new IllegalArgumentException("schedule without schedulerName/taskName/workflowName: " + copy);
        }
        String className = copy.get("className");
        if (className == null) {
            throw new IllegalArgumentException("schedule " + name + " has no className");
        }
        long period = periodMillis(copy);
        boolean fixedDelay = "true".equalsIgnoreCase(copy.get("skip_missed_schedule"));
        synchronized (this) {
            Map<String, Schedule> current = currentSchedules();
            Schedule old = current.remove(name);
            if (old != null) {
                stop(old);
                LOGGER.log(Level.WARNING, "schedule {0} replaced", name);
            }
            Schedule schedule = new Schedule(name, copy, className, period, fixedDelay);
            current.put(name, schedule);
            start(schedule);
        }
        LOGGER.log(Level.INFO, "schedule {0} created: class {1}, every {2} ms", new Object[]{name, className, period});
    }

    public synchronized boolean isScheduleCreated(String scheduleName) {
        return currentSchedules().containsKey(scheduleName);
    }

    /** Enables (true) or disables (false) the schedule; an unknown schedule is logged and ignored. */
    public void setSchedulerState(boolean enabled, String scheduleName) {
        synchronized (this) {
            Schedule schedule = currentSchedules().get(scheduleName);
            if (schedule == null) {
                LOGGER.log(Level.WARNING, "setSchedulerState({0}) on unknown schedule {1}: ignored", new Object[]{enabled, scheduleName});
                return;
            }
            if (enabled) {
                start(schedule);
            } else {
                stop(schedule);
            }
        }
        LOGGER.log(Level.INFO, "schedule {0} {1}", new Object[]{scheduleName, enabled ? "enabled" : "disabled"});
    }

    /** Names of the schedules whose "workflowName" is the given workflow, in creation order. */
    public synchronized List getScheduleNamesForWorkflow(String workflowName) {
        List<String> names = new ArrayList<>();
        for (Schedule schedule : currentSchedules().values()) {
            if (workflowName != null && workflowName.equals(schedule.props.get("workflowName"))) {
                names.add(schedule.name);
            }
        }
        return names;
    }

    /** Runs executeTask(taskProps) of the class once on the named pool; see the class comment. */
    public void executeAsynchronously(String className, HashMap taskInfo, Properties taskProps, String poolName) {
        long delay = 0;
        Object at = taskInfo == null ? null : taskInfo.get("schedulerTime");
        if (at != null) {
            delay = Math.max(0, Long.parseLong(at.toString()) - System.currentTimeMillis());
        }
        Long customerId = HostSession.customerId();
        Long userId = HostSession.userId();
        Long loginId = HostSession.loginId();
        String loginName = HostSession.loginName();
        Properties props = taskProps == null ? new Properties() : taskProps;
        ExecutorService pool = pool(poolName == null ? "default" : poolName);
        synchronized (asyncMonitor) {
            asyncPending++;
        }
        Runnable work = () -> {
            try {
                HostSession.bind(customerId, userId, loginId, loginName);
                runTask(className, props, "one-shot task on pool " + poolName);
            } finally {
                HostSession.clear();
                synchronized (asyncMonitor) {
                    asyncPending--;
                    asyncMonitor.notifyAll();
                }
            }
        };
        try {
            if (delay == 0) {
                pool.execute(work);
            } else {
                timer.schedule(() -> pool.execute(work), delay, TimeUnit.MILLISECONDS);
            }
        } catch (RuntimeException e) {
            synchronized (asyncMonitor) {
                asyncPending--;
                asyncMonitor.notifyAll();
            }
            throw e;
        }
    }

    // ---------------------------------------------------------------- glue (example host, tests)

    /** True/false for an enabled/disabled schedule of the current server home; null when no such schedule. */
    public synchronized Boolean isSchedulerEnabled(String scheduleName) {
        Schedule schedule = currentSchedules().get(scheduleName);
        return schedule == null ? null : schedule.enabled;
    }

    /** The period of the schedule in milliseconds; -1 when no such schedule. */
    public synchronized long getSchedulePeriodMillis(String scheduleName) {
        Schedule schedule = currentSchedules().get(scheduleName);
        return schedule == null ? -1 : schedule.periodMillis;
    }

    /**
     * Runs the schedule's task once now on the calling thread, whether the schedule is enabled or
     * not (as an operator's "run now"); false when no such schedule.
     */
    public boolean runScheduleNow(String scheduleName) {
        Schedule schedule;
        synchronized (this) {
            schedule = currentSchedules().get(scheduleName);
        }
        if (schedule == null) {
            return false;
        }
        runTask(schedule.className, toProperties(schedule.props), "schedule " + scheduleName);
        return true;
    }

    /** Waits until no one-shot task is pending or running; true when idle within the time. */
    public boolean awaitAsyncIdle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (asyncMonitor) {
            while (asyncPending > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                asyncMonitor.wait(left);
            }
            return true;
        }
    }

    // ---------------------------------------------------------------- internals

    /** The schedules of the current server home; forgets (and stops) those of a previous one. */
    private Map<String, Schedule> currentSchedules() {
        String home = SyMUtil.getInstallationDir();
        if (!home.equals(scheduleHome)) {
            for (Schedule schedule : schedules.values()) {
                stop(schedule);
            }
            schedules.clear();
            scheduleHome = home;
        }
        return schedules;
    }

    private void start(Schedule schedule) {
        if (schedule.enabled) {
            return;
        }
        schedule.enabled = true;
        Runnable run = () -> {
            try {
                HostSession.clear();
                runTask(schedule.className, toProperties(schedule.props), "schedule " + schedule.name);
            } finally {
                HostSession.clear();
            }
        };
        schedule.future = schedule.fixedDelay
                ? timer.scheduleWithFixedDelay(run, schedule.periodMillis, schedule.periodMillis, TimeUnit.MILLISECONDS)
                : timer.scheduleAtFixedRate(run, schedule.periodMillis, schedule.periodMillis, TimeUnit.MILLISECONDS);
    }

    private static void stop(Schedule schedule) {
        schedule.enabled = false;
        if (schedule.future != null) {
            schedule.future.cancel(false);
            schedule.future = null;
        }
    }

    private static void runTask(String className, Properties props, String what) {
        try {
            Object task = Class.forName(className).getDeclaredConstructor().newInstance();
            ((SchedulerExecutionInterface) task).executeTask(props);
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, what + ": task " + className + " failed", t);
        }
    }

    private synchronized ExecutorService pool(String poolName) {
        return pools.computeIfAbsent(poolName, name -> Executors.newFixedThreadPool(POOL_THREADS, daemonThreads("host-pool-" + name)));
    }

    private static Properties toProperties(Map<String, String> values) {
        Properties props = new Properties();
        props.putAll(values);
        return props;
    }

    private static String firstOf(Map<String, String> props, String... keys) {
        for (String key : keys) {
            String value = props.get(key);
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return null;
    }

    private static long periodMillis(Map<String, String> props) {
        String amount = props.get("timePeriod");
        String unit = props.get("unitOfTime");
        if (amount != null && unit != null) {
            long n = Long.parseLong(amount.trim());
            if (n <= 0) {
                throw new IllegalArgumentException("timePeriod must be positive: " + amount);
            }
            return n * unitMillis(unit.trim().toLowerCase());
        }
        String type = props.get("schType");
        if ("Hourly".equalsIgnoreCase(type)) {
            return TimeUnit.HOURS.toMillis(1);
        }
        if ("Daily".equalsIgnoreCase(type)) {
            return TimeUnit.DAYS.toMillis(1);
        }
        if ("Weekly".equalsIgnoreCase(type)) {
            return TimeUnit.DAYS.toMillis(7);
        }
        throw new IllegalArgumentException("schedule without a period (timePeriod/unitOfTime or schType): " + props);
    }

    private static long unitMillis(String unit) {
        switch (unit) {
            case "second":
            case "seconds":
                return TimeUnit.SECONDS.toMillis(1);
            case "minute":
            case "minutes":
                return TimeUnit.MINUTES.toMillis(1);
            case "hour":
            case "hours":
                return TimeUnit.HOURS.toMillis(1);
            case "day":
            case "days":
                return TimeUnit.DAYS.toMillis(1);
            default:
                throw new IllegalArgumentException("unknown unitOfTime: " + unit);
        }
    }

    private static ThreadFactory daemonThreads(String prefix) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
