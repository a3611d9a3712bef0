/*
 * Holds parameter names for data loss prevention settings in three groups. DLP_PARAMS names are
 * plain keys with no prefix. USER_PARAMS and CUSTOMER_PARAMS names start with DLP_PREFIX, so they
 * share one namespace that other parameters cannot collide with unless they use the same prefix.
 */
package com.me.smp.dlp.core.constants;

public class DlpParamConstants {
    /**
     * Prepended to every USER_PARAMS and CUSTOMER_PARAMS name, directly or as part of a literal.
     */
    public static final String DLP_PREFIX = "_dlp_";

    public static class DLP_PARAMS {
        public static final String ENABLE_DLP_ADDON = "enabledlpaddon";
        public static final String DLP_ADDON_STATUS_CHANGE = "dlpAddonStatusChange";
        public static final String DLP_ADDON_STATUS = "dlpAddonStatus";
        public static final String DISABLE_DLP_ADDON = "disableDlpAddon";
        public static final String ENABLE_DLP_PROMOTION = "enableDlpPromotion";
        public static final String REGENERATE_BOUNDARY_JSON = "regnrtBoundaryJson";
        public static final String REGENERATE_DLP_POLICY_JSON = "regnrtDLPPolicyJson";
        public static final String REGENERATE_GLOBAL_META = "regenerateGlobalMeta";
        public static final String MIGRATE_CUSTOM_RULES = "migrateCustomRules";
        public static final String POPULATE_DLP_RULE_DATA = "populateDlpRuleData";
    }

    public static class USER_PARAMS {
        /**
         * Each value is DLP_PREFIX followed by an upper-case tag, for example
         * "_dlp_DLPUSERONBOARDED".
         */
        public static final String DLP_USER_ONBOARDED = DlpParamConstants.DLP_PREFIX + "DLPUSERONBOARDED";
        public static final String DLP_USER_DG_CREATED = DlpParamConstants.DLP_PREFIX + "DLPUSERDGCREATED";
        public static final String DLP_USER_POLICY_DEPLOYED = DlpParamConstants.DLP_PREFIX + "DLPUSERPOLICYDEPLOYED";
        public static final String DLP_USER_POLICY_TUNED = DlpParamConstants.DLP_PREFIX + "DLPUSERPOLICYTUNED";
        public static final String DLP_NEW_PRODUCT_ONBOARD = DlpParamConstants.DLP_PREFIX + "DLPNEWPRODUCTONBOARD";
    }

    public static class CUSTOMER_PARAMS {
        /**
         * Mixed-case suffixes are kept exactly as written, because the whole string is the stored
         * key.
         */
        public static final String INSTALL_BROWSER_EXT = DlpParamConstants.DLP_PREFIX + "installBrowserExt"; // NO I18N
        public static final String EMAIL_AUDIT_CONSENT = DlpParamConstants.DLP_PREFIX + "emailAuditConsent"; // NO I18N
        public static final String AGENT_SCAN_DELAY_INTERVAL = DlpParamConstants.DLP_PREFIX + "delayInterval"; // NO I18N
        public static final String WINDOWS_CUSTOM_APPS_POPULATED = DlpParamConstants.DLP_PREFIX + "WINDOWS_CUSTOM_APPS_POPULATED";
        public static final String FIRST_POLICY_CREATION_TIME = DlpParamConstants.DLP_PREFIX + "fistPolicyCreationTime";
        public static final String LIMIT_REACHED_DAY_COUNT = DlpParamConstants.DLP_PREFIX + "limitReachedDayCount";

        /**
         * These three are literals rather than built from DLP_PREFIX, but they start with the same
         * "_dlp_". FP_USER_CB_INFO and FP_USER_DC_INFO begin with FP_USER's value, so a prefix
         * match on FP_USER also matches them; callers that need only FP_USER must compare exactly.
         */
        public static final String FP_USER = "_dlp_FP_USER_";
        public static final String FP_USER_CB_INFO = "_dlp_FP_USER_CB_INFO_";
        public static final String FP_USER_DC_INFO = "_dlp_FP_USER_DC_INFO_";
    }
    
}
