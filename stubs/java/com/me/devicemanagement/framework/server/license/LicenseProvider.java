// Stand-in for the host server's licence provider; licence type "R" without a server count, managed computers counted from the host tables, and the licence-change hooks fired on request.
package com.me.devicemanagement.framework.server.license;

import com.me.smp.examplehost.HostConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Licence information of the host. Every instance ({@code new LicenseProvider()} or
 * {@link #getInstance()}) reads the same licence: type "R", no server-count property (a test may
 * change the type with the TEST-ONLY {@link #setLicenseType(String)}).
 * <p>Glue (tests and the example host): the host's licence service calls the modules'
 * {@link ServiceHandler} hooks; here the classes bound as {@code license.handler} in
 * dlp-module.properties (comma-separated) are called by {@link #fireStartUp()},
 * {@link #fireMigrate(boolean)} and {@link #fireReset(boolean)}. Nothing calls them by itself:
 * the first StartUp turns the DLP add-on flag on, so only a test (or a person) fires it.
 */
public class LicenseProvider {

    private static final Logger LOGGER = Logger.getLogger(LicenseProvider.class.getName());
    private static final LicenseProvider INSTANCE = new LicenseProvider();
    private static volatile License license = License.hostLicense();

    public static final String HANDLER_KEY = "license.handler";

    public LicenseProvider() {
    }

    public static LicenseProvider getInstance() {
        return INSTANCE;
    }

    /** True when the licence carries a server count. */
    public boolean isServerPropertyPresent() {
        return license.getProperty(License.NUMBER_OF_SERVERS) != null;
    }

    public DCLicenseAPI getDCLicenseAPI() {
        return new DCLicenseAPI(license);
    }

    /** Glue: the host's licence. */
    public License getLicense() {
        return license;
    }

    /**
     * TEST-ONLY: replaces the host licence with one of the given type (e.g. "F", the free edition),
     * keeping its server count. Only tests call it, and set "R" back afterwards; no start, setting,
     * seed row or example host code does.
     */
    public void setLicenseType(String licenseType) {
        Properties p = new Properties();
        p.setProperty(License.LICENSE_TYPE, licenseType);
        String servers = license.getProperty(License.NUMBER_OF_SERVERS);
        if (servers != null) {
            p.setProperty(License.NUMBER_OF_SERVERS, servers);
        }
        license = new License(p);
        LOGGER.log(Level.INFO, "Licence type set to {0} (test only)", licenseType);
    }

    /** Glue: calls StartUp() of every bound licence handler, in the order bound. */
    public void fireStartUp() {
        for (ServiceHandler handler : handlers()) {
            LOGGER.log(Level.INFO, "Licence StartUp -> {0}", handler.getClass().getName());
            handler.StartUp();
        }
    }

    /** Glue: calls migrate(edition, licence, licence) of every bound handler; edition = {"isProductChanged": flag, "LicenseType": type}. */
    public void fireMigrate(boolean isProductChanged) {
        JSONObject edition = edition(isProductChanged);
        for (ServiceHandler handler : handlers()) {
            LOGGER.log(Level.INFO, "Licence migrate {0} -> {1}", new Object[]{edition, handler.getClass().getName()});
            handler.migrate(edition, license, license);
        }
    }

    /** Glue: calls reset(edition, licence, licence) of every bound handler; edition as for {@link #fireMigrate(boolean)}. */
    public void fireReset(boolean isProductChanged) {
        JSONObject edition = edition(isProductChanged);
        for (ServiceHandler handler : handlers()) {
            LOGGER.log(Level.INFO, "Licence reset {0} -> {1}", new Object[]{edition, handler.getClass().getName()});
            handler.reset(edition, license, license);
        }
    }

    private static JSONObject edition(boolean isProductChanged) {
        JSONObject edition = new JSONObject();
        edition.put("isProductChanged", isProductChanged);
        edition.put("LicenseType", license.getLicenseType());
        return edition;
    }

    private static List<ServiceHandler> handlers() {
        List<ServiceHandler> handlers = new ArrayList<>();
        String names = HostConfig.get(HANDLER_KEY);
        if (names == null || names.isEmpty()) {
            LOGGER.log(Level.WARNING, "No {0} bound in dlp-module.properties; no licence hook to call", HANDLER_KEY);
            return handlers;
        }
        for (String name : names.split(",")) {
            String className = name.trim();
            if (className.isEmpty()) {
                continue;
            }
            try {
                handlers.add((ServiceHandler) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("Cannot create the licence handler " + className, e);
            }
        }
        return handlers;
    }
}
