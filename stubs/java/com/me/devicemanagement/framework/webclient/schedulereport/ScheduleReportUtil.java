// Stand-in for the host server's scheduled-report view registry; the view ids of a report category come from the module's configuration (dlp-module.properties key report.category.<category>=<id>,<id>,...).
package com.me.devicemanagement.framework.webclient.schedulereport;

import com.me.smp.examplehost.HostConfig;

import java.util.LinkedHashSet;
import java.util.Set;

public class ScheduleReportUtil {

    /** The view ids registered under the report category; empty when none are. */
    public static Set<Long> getViewIdsUnderCategory(int category) {
        Set<Long> viewIds = new LinkedHashSet<>();
        String ids = HostConfig.get("report.category." + category);
        if (ids != null) {
            for (String id : ids.split(",")) {
                if (!id.trim().isEmpty()) {
                    viewIds.add(Long.valueOf(id.trim()));
                }
            }
        }
        return viewIds;
    }
}
