// Stand-in for the host server's licence object; the licence properties the host read from its licence file (here type "R", no server count).
package com.me.devicemanagement.framework.server.license;

import java.util.Properties;

/**
 * One licence: a set of licence properties. The module only passes it along
 * ({@code ServiceHandler.migrate/reset}). Property names: {@value #LICENSE_TYPE} and, when the
 * licence limits servers, {@value #NUMBER_OF_SERVERS}.
 * <p>Glue: the constructor and the getters, used by {@code LicenseProvider}.
 */
public class License {

    public static final String LICENSE_TYPE = "LicenseType";
    public static final String NUMBER_OF_SERVERS = "NumberOfServers";

    private final Properties properties = new Properties();

    public License(Properties properties) {
        if (properties != null) {
            this.properties.putAll(properties);
        }
    }

    /** The licence of this host: type "R" ("regular"), no server-count property. */
    static License hostLicense() {
        Properties p = new Properties();
        p.setProperty(LICENSE_TYPE, "R");
        return new License(p);
    }

    public String getLicenseType() {
        return properties.getProperty(LICENSE_TYPE);
    }

    /** A licence property, or null when the licence does not have it. */
    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    @Override
    public String toString() {
        return "License" + properties;
    }
}
