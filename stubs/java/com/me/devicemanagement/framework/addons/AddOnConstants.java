// Stand-in for the host server's add-on constants; the name of the per-customer add-on meta file the host writes for agents.
package com.me.devicemanagement.framework.addons;

/** Add-on constants. */
public final class AddOnConstants {

    /** The add-on meta file in a customer's client-data folder (written by {@code SMPAddonUtil}). */
    public static final String meta_FILE = "addons-meta.json";

    private AddOnConstants() {
    }
}
