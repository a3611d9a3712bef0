// Stand-in for the host server's custom-group listener registry; keeps the registered listeners and fires group added/modified/deleted events at them.
package com.me.devicemanagement.framework.server.customgroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registry of custom-group listeners.
 * <p>Module API: {@link #addCustomGroupListener}. Registering a listener whose class is already registered
 * replaces the earlier one (a module registers one listener per class at each start).
 * <p>Glue (the host's inventory change, the example host or a test): {@link #fireCustomGroupAdded},
 * {@link #fireCustomGroupModified}, {@link #fireCustomGroupDeleted} call the matching callback of every registered
 * listener in registration order, synchronously on the calling thread; a listener's exception is logged and does
 * not stop the others.
 * The host tables themselves are changed by com.me.dc.customgroup.core.SoMCustomGroupCoreUtil, which then fires
 * these events.
 */
public class CustomGroupUtil {

    private static final Logger LOGGER = Logger.getLogger(CustomGroupUtil.class.getName());
    private static final List<CustomGroupListener> LISTENERS = new CopyOnWriteArrayList<>();

    public static synchronized void addCustomGroupListener(CustomGroupListener listener) {
        if (listener == null) {
            return;
        }
        LISTENERS.removeIf(l -> l.getClass().equals(listener.getClass()));
        LISTENERS.add(listener);
    }

    /** Glue: calls customGroupAdded on every listener. */
    public static void fireCustomGroupAdded(CustomGroupEvent event) {
        fire(0, event);
    }

    /** Glue: calls customGroupModified on every listener. */
    public static void fireCustomGroupModified(CustomGroupEvent event) {
        fire(1, event);
    }

    /** Glue: calls customGroupDeleted on every listener. */
    public static void fireCustomGroupDeleted(CustomGroupEvent event) {
        fire(2, event);
    }

    private static void fire(int operation, CustomGroupEvent event) {
        for (CustomGroupListener listener : LISTENERS) {
            try {
                if (operation == 0) {
                    listener.customGroupAdded(event);
                } else if (operation == 1) {
                    listener.customGroupModified(event);
                } else {
                    listener.customGroupDeleted(event);
                }
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "Custom group listener " + listener.getClass().getName() + " failed", e);
            }
        }
    }
}
