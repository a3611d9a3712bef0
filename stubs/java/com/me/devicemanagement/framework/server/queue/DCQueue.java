// Stand-in for the host server's named processing queue; delivers each item, in order, on the queue's own worker thread to a new instance of the processor class bound to the queue name.
package com.me.devicemanagement.framework.server.queue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.me.smp.examplehost.HostSession;

/**
 * Obtained from {@link DCQueueHandler#getQueue(String)}. The processor class comes from
 * dlp-module.properties ({@code queue.<name>=<class>}). While an item is processed the worker
 * thread has the item's customer bound (HostSession; the default customer when the item has none)
 * and the system user.
 */
public class DCQueue {

    private static final Logger LOGGER = Logger.getLogger(DCQueue.class.getName());

    private final String name;
    private final String processorClassName;
    private final ExecutorService worker;

    DCQueue(String name, String processorClassName) {
        this.name = name;
        this.processorClassName = processorClassName;
        this.worker = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "dcqueue-" + name);
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Queues the item; it is processed asynchronously after every item queued before it. */
    public void addToQueue(DCQueueData qData) {
        if (qData == null) {
            throw new IllegalArgumentException("null queue item for queue " + name);
        }
        DCQueueHandler.itemQueued();
        try {
            worker.execute(() -> process(qData));
        } catch (RuntimeException e) {
            DCQueueHandler.itemDone();
            throw e;
        }
    }

    private void process(DCQueueData qData) {
        try {
            HostSession.bind(qData.customerID, null, null, null);
            DCQueueDataProcessor processor = (DCQueueDataProcessor) Class.forName(processorClassName)
                    .getDeclaredConstructor().newInstance();
            processor.processData(qData);
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "queue " + name + ": processing of " + qData + " by " + processorClassName + " failed", t);
        } finally {
            HostSession.clear();
            DCQueueHandler.itemDone();
        }
    }
}
