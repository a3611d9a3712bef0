// Stand-in for the host server's event-log constants; the system user name used for events no person caused.
package com.me.devicemanagement.framework.server.eventlog;

public class EventConstant {

    /** Login name of the host's system user (seeded as user 1 in AaaLogin). */
    public static final String DC_SYSTEM_USER = "DC-SYSTEM-USER";

    private EventConstant() {
    }
}
