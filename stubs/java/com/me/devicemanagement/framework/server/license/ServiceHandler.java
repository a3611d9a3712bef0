// Stand-in for the host server's licence-change hook interface; modules implement it and the host's licence service calls it.
package com.me.devicemanagement.framework.server.license;

import org.json.JSONObject;

/**
 * Licence-change hooks. The host calls {@link #StartUp()} when its licence service starts,
 * {@link #migrate} when the licence moves the server into the module's product and
 * {@link #reset} when it moves out of it; {@code edition} carries {@code isProductChanged}
 * (Boolean). Which classes are called is bound in dlp-module.properties
 * ({@code license.handler}); {@code LicenseProvider} fires them.
 */
public interface ServiceHandler {

    void migrate(JSONObject edition, License oldLicense, License newLicense);

    void StartUp();

    void reset(JSONObject edition, License oldLicense, License newLicense);
}
