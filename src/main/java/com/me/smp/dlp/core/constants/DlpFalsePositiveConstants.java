/*
 * Defines the numeric codes used in false-positive handling: request states, tuning outcomes,
 * tagged user actions, corporate boundary channel ids and the int action codes that
 * DlpCorpBoundaryConstants maps those ids to. Severity and category labels sit alongside. The
 * group arrays and lists are built from the single codes, so changing a code also changes the
 * groups.
 */
package com.me.smp.dlp.core.constants;

import java.util.ArrayList;
import java.util.Arrays;

public class DlpFalsePositiveConstants {
    public static final Long SELF_OVERRIDDEN = 0L;
    public static final Long APPROVAL_PENDING = 1L;

    public static final Long APPROVED_ACTION = 3L;
    public static final Long RULE_TUNED = 5L;
    public static final Long DEPLOYMENT_TUNED = 6L;
    public static final Long IGNORED_ACTION = 2L;
    public static final Long REPORT_DCME = 4L;
    public static final Long REMOVE_RULE = 7L;

    public static final Long POLICY_OR_RESOURCE_REMOVED = 99L;

    public static final Long[] FALSE_POSITIVE_CRITERIA = new Long[]{SELF_OVERRIDDEN, APPROVAL_PENDING};
    /**
     * Leaves out DEPLOYMENT_TUNED (6) and POLICY_OR_RESOURCE_REMOVED (99), so a membership test on
     * this array finds neither.
     */
    public static final Long[] POLICY_TUNED = new Long[]{APPROVED_ACTION, RULE_TUNED, IGNORED_ACTION, REMOVE_RULE, REPORT_DCME};

    public static final Long FP_DATA_CLASSIFICATION = 0L;
    public static final Long FP_CORPORATE_BOUNDARY = 1L;

    //Tagged values
    public static final Long ALLOWED = 0L;
    public static final Long BLOCKED = 1L;
    public static final Long OVERRIDE_SELF = 2L;
    public static final Long REPORT_FP = 3L;

    /**
     * Holds every tagged value except ALLOWED (0).
     */
    public static final Long[] NOT_ALLOWED_ACTIONS = { BLOCKED, OVERRIDE_SELF, REPORT_FP };

    public static final Long CB_EMAIL_ID = 16L;
    public static final Long CB_WEB_DOMAIN_ID = 8L;
    public static final Long CB_ENTERPRISE_APP_ID = 64L;
    public static final Long CB_DEVICE_ID = 1L;
    public static final Long CB_NET_PRINTER_ID = 5L;
    public static final Long CB_USB_PRINTER_ID = 6L;
    public static final Long [] CB_PRINTER_IDS = new Long [] {CB_NET_PRINTER_ID, CB_USB_PRINTER_ID};
    /**
     * new ArrayList copies the fixed-size Arrays.asList view, so this list supports add and
     * remove. CB_ENTERPRISE_APP_ID (64) is the one boundary id that is not in it.
     */
    public static final ArrayList<Long> TUNING_VALID_BOUNDARIES = new ArrayList<>(Arrays.asList(CB_USB_PRINTER_ID, CB_NET_PRINTER_ID, CB_DEVICE_ID, CB_WEB_DOMAIN_ID, CB_EMAIL_ID));
    public static final ArrayList<Long> ONLY_DEVICES = new ArrayList<>(Arrays.asList(4L, 5L, 42L));

    /**
     * These int codes, 0 to 4, are the values of BOUNDARY_TYPE_TO_ACTION in
     * DlpCorpBoundaryConstants.
     */
    public static final int FILE_UPLOAD = 0;
    public static final int FILE_TRANSFER = 1;
    public static final int FILE_PRINT = 2;
    public static final int EMAIL = 3;
    public static final int FILE_ACCESS = 4;

    public static final String DLP_ALL_CG_SCOPE = "all";

    public static final Long CONTEXT_CLASS = 0L;
    public static final Long CONTENT_CLASS =  1l;

    public static final String MODERATE = "moderate";
    public static final String IMPORTANT = "important";
    public static final String CRITICAL = "critical";
    public static final String EMAIL_DOMAIN = "Email Domains";
    public static final String WORK_DOMAIN = "Work Domains";
    public static final String ENTERPRISE_APPS = "Enterprise Apps";
    public static final String FILE_EXTENSION_RULE = "File Extension Rules";
    public static final String PASSWORD_FILE_SOURCE = "Password-Protected File";

    public static final String DELIMITER = ", ";

    /**
     * Uses the same values 0 to 3 as the tagged values above, plus BUSINESS_OVERRIDE_ACTION (4),
     * which has no tagged counterpart.
     */
    public static final Long ALLOWED_ACTION = 0L;
    public static final Long BLOCKED_ACTION = 1L;
    public static final Long FP_OVERRIDE_ACTION = 2L;
    public static final Long REPORT_FP_ACTION = 3L;
    public static final Long BUSINESS_OVERRIDE_ACTION = 4L;

}
