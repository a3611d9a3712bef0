// Stand-in for the host server's security add-on feature flags; licence type "R", and no add-on applicable until a test sets it.
package com.me.ems.framework.featureflags;

import com.me.devicemanagement.framework.server.license.LicenseProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Whether a security add-on is applicable (licensed) on this server, and the licence type.
 * {@link #isAddonApplicable(String)} answers false for every add-on until
 * {@link #setAddonApplicable(String, boolean)} says otherwise.
 * <p>TEST-ONLY glue: {@link #setAddonApplicable(String, boolean)}. Only tests call it; no start,
 * setting, seed row or example host code does. The flag is process-wide (not per database), so
 * a test that sets it sets it back.
 */
public final class SecurityAddOnFlags {

    private static final SecurityAddOnFlags INSTANCE = new SecurityAddOnFlags();

    private final Map<String, Boolean> applicable = new ConcurrentHashMap<>();

    private SecurityAddOnFlags() {
    }

    public static SecurityAddOnFlags getInstance() {
        return INSTANCE;
    }

    public boolean isAddonApplicable(String addonName) {
        return addonName != null && Boolean.TRUE.equals(applicable.get(addonName));
    }

    /** The host licence's type ("R"). */
    public String getLicenseType() {
        return LicenseProvider.getInstance().getLicense().getLicenseType();
    }

    /** TEST-ONLY: makes the add-on applicable (true) or not (false). */
    public void setAddonApplicable(String addonName, boolean isApplicable) {
        if (addonName == null) {
            throw new IllegalArgumentException("addonName is null");
        }
        if (isApplicable) {
            applicable.put(addonName, Boolean.TRUE);
        } else {
            applicable.remove(addonName);
        }
    }
}
