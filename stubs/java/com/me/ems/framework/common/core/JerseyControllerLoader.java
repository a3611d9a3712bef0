// Stand-in for the host server's JAX-RS controller registry; collects the classes each registered Supplier returns, per provider.
package com.me.ems.framework.common.core;

import com.me.dc.common.core.DCProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Modules register their REST controllers here when the host creates their service. Each
 * Supplier is called once, at registration, and may return a Collection or an array of classes,
 * or a single class.
 * <p>Glue for the example host: {@link #getControllerClasses(DCProvider)} reads back what a
 * provider collected (the example host registers the DCAPI provider's classes under /api/).
 */
public final class JerseyControllerLoader {

    private static final Logger LOGGER = Logger.getLogger(JerseyControllerLoader.class.getName());
    private static final JerseyControllerLoader INSTANCE = new JerseyControllerLoader();

    private final Map<DCProvider, Set<Class<?>>> controllers = new EnumMap<>(DCProvider.class);

    private JerseyControllerLoader() {
    }

    public static JerseyControllerLoader getInstance() {
        return INSTANCE;
    }

    public synchronized void addControllerClasses(DCProvider provider, Supplier[] suppliers) {
        if (provider == null) {
            throw new IllegalArgumentException("provider is null");
        }
        Set<Class<?>> classes = controllers.computeIfAbsent(provider, p -> new LinkedHashSet<>());
        if (suppliers == null) {
            return;
        }
        for (Supplier supplier : suppliers) {
            if (supplier == null) {
                continue;
            }
            int before = classes.size();
            collect(supplier.get(), classes);
            LOGGER.log(Level.INFO, "Registered {0} controller classes under provider {1}",
                    new Object[]{classes.size() - before, provider});
        }
    }

    private static void collect(Object supplied, Set<Class<?>> into) {
        if (supplied == null) {
            return;
        }
        if (supplied instanceof Class) {
            into.add((Class<?>) supplied);
        } else if (supplied instanceof Collection) {
            for (Object item : (Collection<?>) supplied) {
                collect(item, into);
            }
        } else if (supplied instanceof Object[]) {
            for (Object item : (Object[]) supplied) {
                collect(item, into);
            }
        } else {
            throw new IllegalArgumentException("A controller supplier returned " + supplied.getClass().getName()
                    + ", not classes");
        }
    }

    /** Glue: the controller classes registered under the provider, in registration order. */
    public synchronized Set<Class<?>> getControllerClasses(DCProvider provider) {
        Set<Class<?>> classes = controllers.get(provider);
        return classes == null ? Collections.emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(classes));
    }
}
