/*
 * Names five browsers and gives each a numeric id from 1 to 5. The browsers are then indexed three
 * ways: by that id, by name to a vendor string, and by a separate set of agent-side ids.
 */
package com.me.smp.dlp.core.constants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DlpBrowserConstants {

    public static final String MICROSOFT_EDGE = "Microsoft Edge";
    public static final Long MICROSOFT_EDGE_ID = 1L;

    public static final String GOOGLE_CHROME = "Google Chrome";
    public static final Long GOOGLE_CHROME_ID = 2L;

    public static final String FIREFOX = "Firefox";
    public static final Long FIREFOX_ID = 3L;

    public static final String BRAVE = "Brave Browser";
    public static final Long BRAVE_ID = 4L;

    public static final String ULAA = "Ulaa";
    public static final Long ULAA_ID = 5L;

    /**
     * The list is in id order, so for each entry the list index plus one equals its *_ID value.
     */
    public static final List<String> BROWSERS_NAME_LIST = Arrays.asList(MICROSOFT_EDGE, GOOGLE_CHROME, FIREFOX, BRAVE, ULAA);

    public static final HashMap<Long, String> DLP_BROWSERS = new HashMap<Long, String>() {{
        put(MICROSOFT_EDGE_ID, MICROSOFT_EDGE);
        put(GOOGLE_CHROME_ID, GOOGLE_CHROME);
        put(FIREFOX_ID, FIREFOX);
        put(BRAVE_ID, BRAVE);
        put(ULAA_ID, ULAA);
    }};

    public static final HashMap<String, String> DLP_BROWSER_VENDORS = new HashMap<String, String>() {{
        put(MICROSOFT_EDGE, "Microsoft Corporation");
        put(GOOGLE_CHROME, "Google LLC");
        put(FIREFOX, "Mozilla Corporation");
        put(BRAVE, "Brave Software, Inc.");
        put(ULAA, "ZOHO Corporation Private Limited");
    }};

    /**
     * Agent-side ids use their own numbering and order; to reach a *_ID from one of them, look up
     * the name here and match it against DLP_BROWSERS.
     */
    public static final HashMap<Long, String> DLP_AGENT_BROWSER_IDS = new HashMap<Long, String>() {{
        put(5555L, FIREFOX);
        put(5556L, GOOGLE_CHROME);
        put(5557L, MICROSOFT_EDGE);
        put(5562L, BRAVE);
        put(5563L, ULAA);
    }};

}
