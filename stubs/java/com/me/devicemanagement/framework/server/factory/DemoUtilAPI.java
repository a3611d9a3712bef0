// Stand-in for the host server's demo-mode API (ApiFactoryProvider.getDemoUtilAPI()); the example host is never a demo server.
package com.me.devicemanagement.framework.server.factory;

public class DemoUtilAPI {

    private static final DemoUtilAPI INSTANCE = new DemoUtilAPI();

    public static DemoUtilAPI getInstance() {
        return INSTANCE;
    }

    public boolean isDemoMode() {
        return false;
    }
}
