// Stand-in for the host server's DLP API factory; hands out the DLP meta-data API and the module's DLP bridge bound as "dlpapifactory" in dlp-module.properties.
package com.me.dc.server.factory;

import com.me.dc.server.factory.smp.DLPAPIFACTORY;
import com.me.smp.examplehost.HostConfig;

/**
 * Module API: {@link #getDLPMetaDataApi()}.
 * <p>Glue: {@link #getDLPApiFactory()}: the module's DLPAPIFACTORY implementation (class named by the key
 * {@code dlpapifactory} of dlp-module.properties, DlpInternalController), created once; what other host modules
 * (and the example host) call into DLP with.
 */
public class DLPApiFactoryProvider {

    private static final DLPMetaDataApi DLP_META_DATA_API = new DLPMetaDataApi();
    private static DLPAPIFACTORY dlpApiFactory;

    public static DLPMetaDataApi getDLPMetaDataApi() {
        return DLP_META_DATA_API;
    }

    /** Glue: the module's DLP bridge; IllegalStateException when the binding is missing or cannot be created. */
    public static synchronized DLPAPIFACTORY getDLPApiFactory() {
        if (dlpApiFactory == null) {
            String className = HostConfig.get("dlpapifactory");
            if (className == null || className.isEmpty()) {
                throw new IllegalStateException("dlp-module.properties binds no dlpapifactory");
            }
            try {
                dlpApiFactory = (DLPAPIFACTORY) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("Cannot create the DLP bridge " + className, e);
            }
        }
        return dlpApiFactory;
    }
}
