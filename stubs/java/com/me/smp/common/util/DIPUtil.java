// Stand-in for the host server's device-instance-path parser; reads vendor id, product id and serial number out of a Windows device instance path.
package com.me.smp.common.util;

import java.util.Locale;

/**
 * A device instance path has three parts separated by backslashes: the enumerator, the hardware
 * id and the instance id, e.g. {@code USB\VID_0781&PID_5567\4C530001231114109034} or
 * {@code USBSTOR\Disk&Ven_SanDisk&Prod_Cruzer&Rev_1.26\4C530001231114109034&0}.
 * Vendor and product come from {@code VID_}/{@code PID_} or {@code Ven_}/{@code Prod_} in the
 * hardware id. The serial number is the instance id without a trailing {@code &<n>} (the LUN of
 * storage devices); an instance id that still holds {@code &} was made up by Windows (the device
 * has no serial), so it gives "". Every method answers "" when the value is not in the path.
 */
public final class DIPUtil {

    private DIPUtil() {
    }

    public static String convertDIPtoVendorID(String deviceInstancePath) {
        return hardwareIdValue(deviceInstancePath, "VID_", "VEN_");
    }

    public static String convertDIPtoProductID(String deviceInstancePath) {
        return hardwareIdValue(deviceInstancePath, "PID_", "PROD_");
    }

    public static String convertDIPtoSerialNo(String deviceInstancePath) {
        String[] parts = split(deviceInstancePath);
        if (parts.length < 3) {
            return "";
        }
        String instance = parts[2].trim();
        instance = instance.replaceFirst("&[0-9]+$", "");
        if (instance.isEmpty() || instance.contains("&")) {
            return "";
        }
        return instance;
    }

    private static String hardwareIdValue(String deviceInstancePath, String... prefixes) {
        String[] parts = split(deviceInstancePath);
        if (parts.length < 2) {
            return "";
        }
        for (String token : parts[1].split("&")) {
            String upper = token.toUpperCase(Locale.ROOT);
            for (String prefix : prefixes) {
                if (upper.startsWith(prefix) && token.length() > prefix.length()) {
                    return token.substring(prefix.length());
                }
            }
        }
        return "";
    }

    private static String[] split(String deviceInstancePath) {
        if (deviceInstancePath == null || deviceInstancePath.trim().isEmpty()) {
            return new String[0];
        }
        return deviceInstancePath.trim().split("\\\\");
    }
}
