/*
 * Supplies default values for file limits, event posting, watermark styling and taxonomy settings
 * as static constants that are read without an instance.
 */
package com.me.smp.dlp.core.constants;

public class DlpDefaults {

    public static final Integer FILE_LAYER_COUNT = 2;
    /**
     * 102400 is 100 × 1024, and FINGERPRINT_SIZE_LIMIT below is 75 × 1024.
     */
    public static final Integer FILE_SIZE_LIMIT = 102400;
    public static final Integer FILE_SHADOW_MAX_COUNT = 10;
    public static final Integer FINGERPRINT_SIZE_LIMIT = 76800;
    /**
     * 90 × 86,400,000 ms is 7,776,000,000, which exceeds Integer.MAX_VALUE, hence the long literal
     * suffix.
     */
    public static final Long DEFAULT_CLEANUP_TIME = 7776000000l; // 90 Days
    public static final String INSTALL_BROWSER_EXT = "0";
    public static final String EMAIL_AUDIT_CONSENT = "0";
    /**
     * Held as a String, so readers must parse it. With the seconds unit below, 5400 s is 90
     * minutes.
     */
    public static final String EVENT_POST_TIME_PERIOD = "5400";
    public static final String EVENT_POST_TIME_PERIOD_UOT = "seconds"; // Minutes Or Seconds


    public static final String AGENT_SCAN_DELAY_INTERVAL = "250";

    // Watermark Properties
    public static final String FONT_FAMILY = "Calibri";
    public static final Integer FONT_SIZE = 72;
    public static final Boolean BOLD = false;
    public static final Boolean ITALIC = false;
    public static final Boolean UNDERLINE = false;
    public static final Boolean STRIKE_THROUGH = false;
    public static final String FONT_COLOR = "#000000";
    public static final Integer TRANSPARENCY = 70;
    public static final Integer POSITION = 4;
    public static final Integer ANGLE = -45;

    // Taxanomy Properties
    public static final Long DEFAULT_COUNTRY_ID = 85L;

    public static final Long CUSTOM_REGEX_PRIORITY = 1L;

    public static final Integer DAYS_TO_RETAIN = 0;

    @Deprecated
    public static final Integer DEFAULT_DATA_COLLECTION_FREQUENCY = 24;

}
