// Stand-in for the host server's queue registry; one DCQueue per name, bound to its processor class by dlp-module.properties (queue.<name>=<class>), with a drain wait for the example host and tests.
package com.me.devicemanagement.framework.server.queue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.me.smp.examplehost.HostConfig;

/**
 * Queues are created on first use. A name without a {@code queue.<name>} line in
 * dlp-module.properties has no processor: {@link #getQueue(String)} and
 * {@link #addToQueue(String, DCQueueData, String)} then throw IllegalStateException.
 * <p>
 * Glue: {@link #awaitIdle(long)} waits until every queue is drained (no item waiting or being
 * processed, including items a processor queued meanwhile).
 */
public class DCQueueHandler {

    private static final Map<String, DCQueue> QUEUES = new ConcurrentHashMap<>();

    private static final Object MONITOR = new Object();
    private static int pending;

    private DCQueueHandler() {
    }

    public static DCQueue getQueue(String queueName) {
        return QUEUES.computeIfAbsent(queueName, name -> {
            String processor = HostConfig.get("queue." + name);
            if (processor == null || processor.isEmpty()) {
                throw new IllegalStateException("no processor bound to queue " + name + " (queue." + name + " in " + HostConfig.RESOURCE + ")");
            }
            return new DCQueue(name, processor);
        });
    }

    /** Queues the item on the named queue; rawData (the posted body) is the payload when the item has none. */
    public static void addToQueue(String queueName, DCQueueData qData, String rawData) {
        if (qData.queueData == null) {
            qData.queueData = rawData;
        }
        getQueue(queueName).addToQueue(qData);
    }

    /**
     * Waits until all queues are drained (glue for the example host and tests).
     *
     * @return true when drained within the time, false on time-out
     */
    public static boolean awaitIdle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (MONITOR) {
            while (pending > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                MONITOR.wait(left);
            }
            return true;
        }
    }

    static void itemQueued() {
        synchronized (MONITOR) {
            pending++;
        }
    }

    static void itemDone() {
        synchronized (MONITOR) {
            pending--;
            MONITOR.notifyAll();
        }
    }
}
