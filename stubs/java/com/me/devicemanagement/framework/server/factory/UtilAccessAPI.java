// Stand-in for the host server's utility API (ApiFactoryProvider.getUtilAccessAPI()); the server home from the System property server.home.
package com.me.devicemanagement.framework.server.factory;

import com.me.devicemanagement.framework.server.util.SyMUtil;

public class UtilAccessAPI {

    private static final UtilAccessAPI INSTANCE = new UtilAccessAPI();

    public static UtilAccessAPI getInstance() {
        return INSTANCE;
    }

    /** Same as SyMUtil.getInstallationDir(): server.home (default ./server-home), canonical. */
    public String getServerHome() {
        return SyMUtil.getInstallationDir();
    }
}
