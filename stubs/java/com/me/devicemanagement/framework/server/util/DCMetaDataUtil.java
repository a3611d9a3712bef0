// Stand-in for the host server's client-data directory helper; paths of each customer's agent download area under <server home>/webapps/<WEBAPP_NAME>/client-data.
package com.me.devicemanagement.framework.server.util;

import java.io.File;
import java.util.logging.Logger;

/**
 * Where the files agents download live: {@code <installation dir>/webapps/<WEBAPP_NAME>/client-data/<customerId>}
 * (the installation dir is SyMUtil.getInstallationDir(), i.e. server home). Modules extend this class
 * (DLPMetaDataUtil) and use the inherited {@link #logger} and {@link #getClientDataDir}.
 * <p>Glue: {@link #getClientDataRoot()} and {@link #getClientDataDirRelative(Long)}
 * (the same directory relative to the webapp, as written into meta files).
 */
public class DCMetaDataUtil {

    /** Name of the web application directory under {@code <server home>/webapps}. */
    public static final String WEBAPP_NAME = "DesktopCentral";
    /** Name of the agents' download area in the web application. */
    public static final String CLIENT_DATA = "client-data";

    private static DCMetaDataUtil instance;

    protected Logger logger = Logger.getLogger(getClass().getName());

    public DCMetaDataUtil() {
    }

    public static synchronized DCMetaDataUtil getInstance() {
        if (instance == null) {
            instance = new DCMetaDataUtil();
        }
        return instance;
    }

    /** Absolute client-data directory of the customer (not created here). */
    public String getClientDataDir(Long customerId) {
        return getClientDataRoot() + File.separator + customerId;
    }

    /** {@code <server home>/webapps/<WEBAPP_NAME>}. */
    private static String getWebappDir() {
        return SyMUtil.getInstallationDir() + File.separator + "webapps" + File.separator + WEBAPP_NAME;
    }

    /** Glue: {@code <server home>/webapps/<WEBAPP_NAME>/client-data}. */
    public static String getClientDataRoot() {
        return getWebappDir() + File.separator + CLIENT_DATA;
    }

    /** Glue: {@code client-data/<customerId>}, or {@code client-data} when customerId is null. */
    public static String getClientDataDirRelative(Long customerId) {
        return customerId == null ? CLIENT_DATA : CLIENT_DATA + File.separator + customerId;
    }
}
