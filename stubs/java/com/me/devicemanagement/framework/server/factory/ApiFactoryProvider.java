// Stand-in for the host server's framework API factory; hands out the auth, file, cache, scheduler, util, demo and search facades of the example host.
package com.me.devicemanagement.framework.server.factory;

import com.me.devicemanagement.framework.server.cache.CacheAccessAPI;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;

public class ApiFactoryProvider {

    private ApiFactoryProvider() {
    }

    /** Login and user of the current thread (HostSession). */
    public static AuthUtilAccessAPI getAuthUtilAccessAPI() {
        return AuthUtilAccessAPI.getInstance();
    }

    /** Real files, absolute paths as given. */
    public static FileAccessAPI getFileAccessAPI() {
        return FileAccessAPI.getInstance();
    }

    /** In-memory caches per server home. */
    public static CacheAccessAPI getCacheAccessAPI() {
        return CacheAccessAPI.getInstance();
    }

    /** Schedules and one-shot background tasks. */
    public static SchedulerAPI getSchedulerAPI() {
        return SchedulerAPI.getInstance();
    }

    /** Server paths. */
    public static UtilAccessAPI getUtilAccessAPI() {
        return UtilAccessAPI.getInstance();
    }

    /** Demo mode: always off. */
    public static DemoUtilAPI getDemoUtilAPI() {
        return DemoUtilAPI.getInstance();
    }

    /** The product-specific search handler. */
    public static SearchProductSpecificHandler getSearchProductSpecificHandler() {
        return SearchProductSpecificHandler.getInstance();
    }
}
