/*
 * Maps policy action ids to display labels through DLP_ACTIONS, and names one native rule file per
 * channel, such as web upload, printing or email.
 */
package com.me.smp.dlp.core.constants;

import java.util.HashMap;

public class DlpLeakPreventionConstants {

    public static final Long BLOCK_ID = 2l;
    public static final Long BLOCK_WITHIN_BOUNDARY_ID = 3L;
    public static final Long ALLOW_WITHIN_BOUNDARY_ID = 6L;
    public static final Long BLOCK_WITH_OVERRIDE_ID = 7L;
    public static final Long AUDIT_ONLY = 8L;
    /**
     * ALLOW and NOCHANGE_ID share the value 9, so DLP_ACTIONS.get(NOCHANGE_ID) returns "Allow".
     */
    public static final Long ALLOW = 9L;
    public static final Long NOCHANGE_ID = 9L;
    public static final Long NO_ACTION_ID = 10L;

    /**
     * Seven entries keyed 2, 3, 6, 7, 8, 9 and 10. Ids such as 1, 4 and 5 have no entry, so get
     * returns null for them.
     */
    public static final HashMap<Long, String> DLP_ACTIONS = new HashMap<Long, String>() {{
        put(DlpLeakPreventionConstants.BLOCK_ID, "Block and Audit");
        put(DlpLeakPreventionConstants.BLOCK_WITHIN_BOUNDARY_ID, "Block within boundary and Audit");
        put(DlpLeakPreventionConstants.ALLOW_WITHIN_BOUNDARY_ID, "Allow within boundary and Audit");
        put(DlpLeakPreventionConstants.BLOCK_WITH_OVERRIDE_ID, "Block with override access and Audit");
        put(DlpLeakPreventionConstants.AUDIT_ONLY, "Allow and Audit");
        put(DlpLeakPreventionConstants.ALLOW, "Allow");
        put(DlpLeakPreventionConstants.NO_ACTION_ID, "No Action");
    }};

    //Native Rulefiles
    public static final String SCREEN_CAPTURE = "screenCapture";
    public static final String WEB_UPLOAD = "webUpload";
    public static final String NETWORK_SHARE = "networkShare";
    public static final String USB_TRANSFER = "usbTransfer";
    public static final String FILE_PRINT = "filePrint";
    public static final String FILE_ACCESS = "fileAccess";
    public static final String COPY_PASTE = "copyPaste";
    public static final String NATIVE_EMAIL = "nativeEmail";
}
