// Stand-in for the host server's queue consumer base class; the queue worker creates a new instance per item and calls processData.
package com.me.devicemanagement.framework.server.queue;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DCQueueDataProcessor {

    protected Logger logger = Logger.getLogger(getClass().getName());

    /** Processes one item; called on the queue's worker thread, items of one queue in order. */
    public abstract void processData(DCQueueData qData);

    /**
     * Called instead of processData for an item the host's security validation rejected. The
     * example host validates nothing, so it never calls this; the default only logs.
     */
    public void processSecurityValidationFailure(DCQueueData qData) {
        logger.log(Level.SEVERE, "security validation failed for queue item {0}", qData);
    }
}
