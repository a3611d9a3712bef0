/*
 * Holds lookup tables and property-name strings for corporate boundaries. Channel ids from
 * DlpFalsePositiveConstants are mapped both to a display label and to an int action code, and
 * string keys name the fields of boundary, email, web, printer, watermark and device entries.
 * Every member is static, so no instance or call order is needed, and the HashMap tables are
 * filled once when the class loads.
 */
package com.me.smp.dlp.core.constants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DlpCorpBoundaryConstants {

    /**
     * Arrays.asList gives a fixed-size list, so add or remove throws
     * UnsupportedOperationException. Each entry is also a key of WINDOWS_CUSTOM_APP_EXES, so the
     * two must be edited together for a name to resolve to its executable.
     */
    public static final List<String> WINDOWS_CUSTOM_APPS = Arrays.asList("Notepad", "Windows Wordpad Application");

    /**
     * Double-brace initialization creates an anonymous HashMap subclass that is filled at class
     * load. The final modifier fixes only the reference, so any put changes the map for every
     * reader. Keys are Long, so get(0) with an int boxes to Integer and returns null, while
     * get(0L) returns "Public".
     */
    public static final HashMap<Long, String> SENSITIVITY_LABEL = new HashMap<Long, String>() {{
        put(0L, "Public");
        put(1L, "Sensitive");
    }};

    /**
     * Keyed by the names in WINDOWS_CUSTOM_APPS: get("Notepad") yields "notepad.exe", and a name
     * that is not listed yields null.
     */
    public static final HashMap<String, String> WINDOWS_CUSTOM_APP_EXES = new HashMap<String, String>() {{
        put("Notepad", "notepad.exe");
        put("Windows Wordpad Application", "wordpad.exe");
    }};

    /**
     * Six channel ids map to five labels, since both printer ids give "File Printing". An id
     * outside the six, such as 2L, returns null.
     */
    public static final HashMap<Long, String> BOUNDARY_TYPE = new HashMap<Long, String>() {{
        put(DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID, "File Upload");
        put(DlpFalsePositiveConstants.CB_DEVICE_ID, "File Transfer");
        put(DlpFalsePositiveConstants.CB_NET_PRINTER_ID, "File Printing");
        put(DlpFalsePositiveConstants.CB_USB_PRINTER_ID, "File Printing");
        put(DlpFalsePositiveConstants.CB_EMAIL_ID, "Email Upload");
        put(DlpFalsePositiveConstants.CB_ENTERPRISE_APP_ID, "File Access");
    }};

    /**
     * Has the same keys as BOUNDARY_TYPE, with the int codes 0 to 4 boxed to Integer as values.
     * CB_WEB_DOMAIN_ID (8L) yields FILE_UPLOAD (0), and both printer ids yield FILE_PRINT (2).
     * Unboxing the null that get returns for an unknown id throws NullPointerException.
     */
    public static final HashMap<Long, Integer> BOUNDARY_TYPE_TO_ACTION = new HashMap<Long, Integer>() {{
        put(DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID, DlpFalsePositiveConstants.FILE_UPLOAD);
        put(DlpFalsePositiveConstants.CB_DEVICE_ID, DlpFalsePositiveConstants.FILE_TRANSFER);
        put(DlpFalsePositiveConstants.CB_NET_PRINTER_ID, DlpFalsePositiveConstants.FILE_PRINT);
        put(DlpFalsePositiveConstants.CB_USB_PRINTER_ID, DlpFalsePositiveConstants.FILE_PRINT);
        put(DlpFalsePositiveConstants.CB_EMAIL_ID, DlpFalsePositiveConstants.EMAIL);
        put(DlpFalsePositiveConstants.CB_ENTERPRISE_APP_ID, DlpFalsePositiveConstants.FILE_ACCESS);
    }};

    // ExternalStorageDevice
    public static final String CDROM = "CDROM";
    public static final String DISKDRIVE = "DiskDrive";
    public static final String PRINTER = "Printer";

    public static final Long CDROM_TYPEID = 4L;
    public static final Long DISKDRIVE_TYPEID = 5L;
    public static final Long PRINTER_TYPEID = 37L;

    /**
     * Holds the disk drive and printer type ids but not CDROM_TYPEID. As an array, its elements
     * can be reassigned despite final.
     */
    public static final Long [] DLPDEVICES = {DISKDRIVE_TYPEID, PRINTER_TYPEID};
    public static final String MICROSOFT_OUTLOOK = "Microsoft Outlook";
    public static final String MICROSOFT_VENDORNAME = "Microsoft Corporation";

    // WorkApplication
    public static final String APPS = "Apps";
    public static final String STOREAPPS = "Store Apps";

    //Corp Boundary Properties
    public static final String BOUNDARY_ID = "boundaryID";
    public static final String BOUNDARY_NAME = "boundaryName";
    public static final String EMAIL_CLIENT = "emailClient";
    public static final String EMAIL_DOMAIN_ID = "emailDomainID";
    public static final String EMAIL_DOMAIN = "emailDomains";
    public static final String EMAIL_DOMAIN_NAME = "emailDomainName";
    public static final String WEB_DOMAINS = "webDomains";
    public static final String WEB_DOMAIN_ID = "webDomainID";
    public static final String WEB_DOMAIN_NAME = "webDomainName";
    public static final String WORK_APPS = "workApplications";
    @Deprecated
    public static final String PRODUCT_ID = "productID";
    public static final String PRODUCT_NAME = "productName";
    public static final String BROWSER_ID = "browserID";
    public static final String BROWSER_NAME = "browserName";
    public static final String MANAGED_BROWSERS = "managedBrowsers";
    public static final String UNCLASSIFIED_VENDOR = "Unclassified Vendor(s)";
    public static final String NETWORK_PRINTERS = "networkPrinters";
    public static final String USB_PRINTERS = "usbPrinters";
    public static final String PRINTER_ID = "printerID";
    public static final String PRINTER_NAME = "printerName";
    public static final String WATERMARK_SETTING="watermarkSettings";
    public static final String ENABLE_WATERMARK="enableWatermark";
    public static final String TEXT="text";
    public static final String FONT_FAMILY="fontFamily";
    public static final String FONT_SIZE="fontSize";
    public static final String BOLD="bold";
    public static final String ITALIC="italic";
    public static final String UNDERLINE="underline";
    public static final String STRIKE_THROUGH="strikethrough";
    public static final String FONT_COLOR="fontColor";
    public static final String TRANSPARENCY="transparency";
    public static final String POSITION="position";
    public static final String ANGLE="angle";

    public static final String DEVICES = "externalStorageDevices";
    /**
     * Ends in capital "ID", while DlpEventReportConstants.DEVICE_INSTANCE_ID is
     * "deviceInstanceId". String keys are case-sensitive, so the two constants name different
     * keys.
     */
    public static final String DEVICE_INSTANCE_ID = "deviceInstanceID";
    public static final String DEVICE_INSTANCE_PATH = "deviceInstancePath";
    public static final String DEVICE_TYPE_ID = "deviceTypeID";

    /**
     * Same string as MICROSOFT_OUTLOOK, so the two compare equal.
     */
    public static final String OUTLOOK = "Microsoft Outlook";




}
