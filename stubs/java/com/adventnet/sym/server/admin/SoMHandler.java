// Stand-in for the host server's scope-of-management listener registry; keeps the registered listeners and fires computer/domain events at them.
package com.adventnet.sym.server.admin;

import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.devicemanagement.framework.server.admin.SoMEvent;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registry of SoM listeners.
 * <p>Module API: {@code getInstance().addSoMListener(listener)}. Registering a listener whose class is already
 * registered replaces the earlier one (a module registers one listener per class at each start).
 * <p>Glue (called by the host's inventory change, the example host or a test): {@link #fireComputersAdded},
 * {@link #fireComputersManaged}, {@link #fireComputersNotManaged}, {@link #fireComputersDeleted},
 * {@link #fireDomainsAdded}, {@link #fireDomainsManaged} call the matching callback of every registered
 * listener, in registration order, synchronously on the calling thread; an exception thrown by one listener is
 * logged and does not stop the others. After the computer events the host's add-on framework tells the add-on
 * handler of the changed computers when the licence is free (SecurityAddonHandlerUtil.fireFreeEditionComputersModified).
 */
public class SoMHandler {

    private static final Logger LOGGER = Logger.getLogger(SoMHandler.class.getName());
    private static final SoMHandler INSTANCE = new SoMHandler();

    private final List<AbstractSoMListenerImpl> listeners = new CopyOnWriteArrayList<>();

    private SoMHandler() {
    }

    public static SoMHandler getInstance() {
        return INSTANCE;
    }

    public synchronized void addSoMListener(AbstractSoMListenerImpl listener) {
        if (listener == null) {
            return;
        }
        listeners.removeIf(l -> l.getClass().equals(listener.getClass()));
        listeners.add(listener);
    }

    /** Glue: fires computersAdded. */
    public void fireComputersAdded(SoMEvent... events) {
        fire("computersAdded", events);
    }

    /** Glue: fires computersManaged. */
    public void fireComputersManaged(SoMEvent... events) {
        fire("computersManaged", events);
    }

    /** Glue: fires computersNotManaged. */
    public void fireComputersNotManaged(SoMEvent... events) {
        fire("computersNotManaged", events);
    }

    /** Glue: fires computersDeleted. */
    public void fireComputersDeleted(SoMEvent... events) {
        fire("computersDeleted", events);
    }

    /** Glue: fires domainsAdded. */
    public void fireDomainsAdded(SoMEvent... events) {
        fire("domainsAdded", events);
    }

    /** Glue: fires domainsManaged. */
    public void fireDomainsManaged(SoMEvent... events) {
        fire("domainsManaged", events);
    }

    private void fire(String callback, SoMEvent[] events) {
        for (AbstractSoMListenerImpl listener : listeners) {
            try {
                switch (callback) {
                    case "computersAdded":
                        listener.computersAdded(events);
                        break;
                    case "computersManaged":
                        listener.computersManaged(events);
                        break;
                    case "computersNotManaged":
                        listener.computersNotManaged(events);
                        break;
                    case "computersDeleted":
                        listener.computersDeleted(events);
                        break;
                    case "domainsAdded":
                        listener.domainsAdded(events);
                        break;
                    case "domainsManaged":
                        listener.domainsManaged(events);
                        break;
                    default:
                        throw new IllegalArgumentException(callback);
                }
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "SoM listener " + listener.getClass().getName() + " failed in " + callback, e);
            }
        }
        if (events != null && callback.startsWith("computers")) {
            Long[] ids = Arrays.stream(events).map(e -> e.resourceID).filter(Objects::nonNull).toArray(Long[]::new);
            try {
                SecurityAddonHandlerUtil.fireFreeEditionComputersModified(ids);
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "Free edition computer listener failed in " + callback, e);
            }
        }
    }
}
