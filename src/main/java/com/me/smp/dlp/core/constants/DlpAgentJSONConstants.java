/*
 * Defines string constants that name data types, settings fields, policy fields, leak-prevention
 * channel sections and per-channel event counters. The values use several spellings: hyphenated
 * lower case for the data types, camelCase for most fields, snake_case for a few policy and report
 * keys, and PascalCase for the counters. Each key must therefore be written exactly as shown. The
 * class holds only constants and has no state.
 */
package com.me.smp.dlp.core.constants;

public class DlpAgentJSONConstants {

        /**
         * Scan data and event data each come in three variants, regular, immediate and
         * file-access, spelled dlp-…-scan-data and dlp-…-event-data.
         */
        public static final String DLP_SCAN_DATA = "dlp-scan-data";
        public static final String DLP_IMMEDIATE_SCAN_DATA = "dlp-immediate-scan-data";
        public static final String DLP_FILE_ACCESS_SCAN_DATA = "dlp-file-access-scan-data";

    	public static final String DLP_EVENT_DATA = "dlp-event-data";
    	public static final String DLP_IMMEDIATE_EVENT_DATA = "dlp-immediate-event-data";
    	public static final String DLP_FILE_ACCESS_EVENT_DATA = "dlp-file-access-event-data";

        public static final String AGENT_CONT_DIST_DATA = "content-distribution-data";
        public static final String DLP_RESOURCE_POLICY_STATUS_DATA = "dlp-resource-policy-status";
    	
        public static final String DLP_RESOURCE_POLICY_DELETE_DATA = "dlp-resource-policy-delete";
        public static final String DLP_EVENT_METRACK_DATA = "dlp-event-metrack-data";
        

		/**
		 * Constant names and values differ here, for example FILE_LAYER_COUNT holds
		 * compressedFileLayerCount and FILE_SHADOW_MAX_COUNT holds filePrintShadowingMaxFileCount,
		 * so search by value when matching incoming data.
		 */
		public static final String FILE_SIZE_LIMIT = "fileSizeLimit";
		public static final String FINGERPRINT_SIZE_LIMIT = "fingerPrintFileSizeLimit";
		public static final String FILE_LAYER_COUNT = "compressedFileLayerCount";
		public static final String LABEL_INFO = "labelInfo";
		public static final String JUSTIFICATION_INFO = "justificationInfo";
		public static final String FILE_SHADOW_MAX_COUNT = "filePrintShadowingMaxFileCount";

		public static final String EVENT_POST_TIME_PERIOD="eventDataTimePeriod";
		// Tag name which holds the agent scan delay interval as its value
		public static final String AGENT_SCAN_DELAY_INTERVAL = "delayInterval";
		public static final String DEPENDENCIES = "dependencies";
    	public static final String DAYS_TO_RETAIN = "daysToRetain";
		
    	/**
    	 * resourceID and policyID are camelCase, while POLICY_ID and POLICY_MODIFIED_TIME use
    	 * snake_case; POLICYID and POLICY_ID are different keys despite their similar names.
    	 */
    	public static final String RESOURCE_ID = "resourceID";
    	public static final String POLICYLOADEDINFO = "policyLoadedInfo";
    	public static final String POLICYID = "policyID";
    	public static final String POLICY_ID = "policy_id";
		public static final String POLICY_MODIFIED_TIME = "policy_modified_time";
		
		/**
		 * Holds dlpLeakPreventRules; each of the eight keys after it, copyPaste through webUpload,
		 * names one data-transfer channel.
		 */
		public static final String DLP_LEAK_PREVENTION_DATA = "dlpLeakPreventRules";
    	public static final String COPY_PASTE = "copyPaste";
    	public static final String FILE_PRINT = "filePrint";
    	public static final String NETWORK_SHARE = "networkShare";
    	public static final String SCREEN_CAPTURE = "screenCapture";
    	public static final String NATIVE_EMAIL = "nativeEmail";
    	public static final String USB_TRANSFER = "usbTransfer";
    	public static final String FILE_ACCESS = "fileAccess";
    	public static final String WEB_UPLOAD = "webUpload";
    	public static final String DATA_GROUP = "dataGroups";
    	public static final String CLASSIFICATION_GROUPS = "classificationGroups";
    	public static final String CATEGORY = "category";
    	public static final String CATEGORY_ID = "categoryID";
    	public static final String CATEGORY_RULES = "categoryRules";
    	public static final String RULE_ID = "ruleID";
    	@Deprecated
    	public static final String PRODUCT_ID = "productID";
    	public static final String PRODUCT_NAME = "productName";
    	public static final String WORK_APPLICATION = "workApplications";
    	public static final String WEB_DOMAIN_ID = "webDomainID";
    	public static final String WEB_DOMAIN = "webDomains";
    	public static final String PRINTER_ID = "printerID";
    	public static final String EXTENSION_ID = "extensionID";
    	public static final String EMAIL_DOMAIN_ID = "emailDomainID";
    	public static final String USB_PRINTERS = "usbPrinters";
    	public static final String NETWORK_PRINTERS = "networkPrinters";
    	public static final String DEVICE_INSTANCE_ID = "deviceInstanceID";
    	public static final String EXTERNAL_STORAGE_DEVICE = "externalStorageDevices";
    	public static final String EMAIL_DOMAIN = "emailDomains";
    	public static final String EMAIL_CLIENT = "emailClient";
    	public static final String BROWSERS = "browsers";
    	public static final String DLP_BOUNDARY = "dlpBoundary";
    	/**
    	 * POLICY_SETTING, OVERRIDE_FALSE_POSITIVE and AUTOCLASSIFY_BOUNDARY_DATA hold the same
    	 * strings as DlpConstants.POLICY_SETTINGS, AUTO_OVERRIDE and AUTO_CLASSIFY, so changing
    	 * one side alone splits the key.
    	 */
    	public static final String POLICY_SETTING = "policySettings";
    	public static final String OVERRIDE_FALSE_POSITIVE = "overRideIfFalsePositive";
    	public static final String AUTOCLASSIFY_BOUNDARY_DATA = "autoClassifyBoundaryData";
    	public static final String FILE_NAME_REGEX = "fileNameRegex";
    	public static final String REGEX_ID = "regexID";
    	/**
    	 * These five restriction keys use values unlike their constant names, such as
    	 * blockPreviewPane for PREVIEW_PANE_RESTRICTION and autoClassifyPasswordFiles for
    	 * PASSWORD_FILE_RESTRICTION.
    	 */
    	public static final String PREVIEW_PANE_RESTRICTION = "blockPreviewPane";
    	public static final String GUEST_BROWSER_RESTRICTION = "blockGuestBrowser";
    	public static final String INCOGNITO_BROWSER_RESTRICTION = "blockIncognitoBrowser";
    	public static final String CLIPBOARD_RESTRICTION = "enableClipboardRestriction";
    	public static final String PASSWORD_FILE_RESTRICTION = "autoClassifyPasswordFiles";
    	/**
    	 * Unlike the camelCase keys above, these two report keys are snake_case, and the KEY_
    	 * prefix appears only in the constant names.
    	 */
    	public static final String KEY_IS_REPORT_ENABLED = "is_report_enabled";
    	public static final String KEY_DATA_COLLECTION_INTERVAL = "data_collection_interval";

		public static final String SECONDS = "seconds";
		public static final String HOURS = "hours";
		public static final String DAYS = "days";

		/**
		 * Counter keys are PascalCase; file access, file upload, email, printing and external
		 * storage each have one allowed count, one blocked count and one inside-boundary event
		 * key.
		 */
		public static final String IMMEDIATE_POST_COUNT = "ImmediatePostCount";
		public static final String FILE_ACCESS_ALLOWED_COUNT = "FileAccessAllowedCount";
		public static final String FILE_ACCESS_BLOCKED_COUNT = "FileAccessBlockedCount";
		public static final String FILE_ACCESS_INSIDE_BOUNDARY_EVENT = "FileAccessInsideBoundaryEvent";

		public static final String FILE_UPLOAD_ALLOWED_COUNT = "FileUploadAllowedCount";
		public static final String FILE_UPLOAD_BLOCKED_COUNT = "FileUploadBlockedCount";
		public static final String FILE_UPLOAD_INSIDE_BOUNDARY_EVENT = "FileUploadInsideBoundaryEvent";

		public static final String EMAIL_ALLOWED_COUNT = "EmailAllowedCount";
		public static final String EMAIL_BLOCKED_COUNT = "EmailBlockedCount";
		public static final String EMAIL_INSIDE_BOUNDARY_EVENT = "EmailInsideBoundaryEvent";

		/**
		 * The printing counters are stored under Printer…Count, while the event key reads
		 * Printing…, so the three printing keys do not share one prefix.
		 */
		public static final String PRINTING_ALLOWED_COUNT = "PrinterAllowedCount";
		public static final String PRINTING_BLOCKED_COUNT = "PrinterBlockedCount";
		public static final String PRINTING_INSIDE_BOUNDARY_EVENT = "PrintingInsideBoundaryEvent";

		public static final String EXTERNAL_STORAGE_ALLOWED_COUNT = "ExternalStorageAllowedCount";
		public static final String EXTERNAL_STORAGE_BLOCKED_COUNT = "ExternalStorageBlockedCount";
		public static final String EXTERNAL_STORAGE_INSIDE_BOUNDARY_EVENT = "ExternalStorageInsideBoundaryEvent";

		public static final String FILE_ACCESS_ARCHIVE_FILE_COUNT= "FileAccessArchiveFileCount";
		public static final String AUDIT_EVENT_ARCHIVE_FILE_COUNT = "AuditEventArchiveFileCount";

		/**
		 * Holds ResourceId, which differs only in case from RESOURCE_ID's resourceID, so the two
		 * are distinct keys in case-sensitive lookups.
		 */
		public static final String EVENT_RESOURCE_ID = "ResourceId";
}
