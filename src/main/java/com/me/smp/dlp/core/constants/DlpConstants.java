/*
 * Gathers the general DLP constants: component archive names, checksum keys, role names, scheduler
 * task names, request and settings keys, and small integer codes for states, modules and modes.
 * Several codes share a value but belong to different sets, so a value has meaning only within its
 * own group. Some keys repeat strings that are also defined in DlpAgentJSONConstants.
 */
package com.me.smp.dlp.core.constants;

public class DlpConstants {
	
	public static final String CUSTOMER_ID = "customerID";
	public static final String DLP_POLICY = "DataLossPrevention";
	/**
	 * Numerically equal to APPLY_ALWAYS and DEPLOY_IMMEDIATELY (all 2), though they are separate
	 * constants; compare each one only against its own set.
	 */
	public static final int    DLP_APPLY_TYPE = 2;
	public static final Integer [] DLP_SUPPORTED_PLATFORM = new Integer [] {1}; //Windows is the only supported platform
	
	public static final String AGENT_FOLDER = "agent";
	public static final String DLP_DEPENDENCIES_32 = "DlpDependencies32.zip";
	public static final String DLP_COMPONENT_32    = "DlpComponent32.zip";
	public static final String DLP_COMPONENT_64	   = "DlpComponent64.zip";
	public static final String DLP_COMMON_COMPONENTS = "DlpCommonComponents.zip";
	public static final String DLP_COMPONENT_CONF_KEY = "dlpcomponentversion";
	public static final String DLP_ADDON_NAME = "EndpointDLP";
	/**
	 * A three-state setting: DISABLE 0, ENABLE 1 and ENABLED_FOR_SPECIFIC_RESOURCE 2.
	 */
	public static final Integer ENABLED_FOR_SPECIFIC_RESOURCE = 2;
	public static final Integer ENABLE = 1;
	public static final Integer DISABLE = 0;
	public static final String CHECKSUM_VAL = "checksum_value";
	public static final String CHECKSUM_VAL_64 = "checksum_value64";
	public static final String CHECKSUM_VAL_COMMON = "common_components_checksum";
	public static final String DLP_DEPENDENCIES_CHECKSUM = "dlpdependencies_checksum";
	public static final String COMPONENT_VERSION = "component_version";
	
	
	public static final String DLP_READ = "DLP_Read";
	public static final String DLP_WRITE = "DLP_Write";
	public static final String DLP_ADMIN = "DLP_Admin";
	public static final String DLP_DMAPP_NAME = "DLP";
	
	public static final String DLPLOGGER = "DlpAddonLogger";

	public static final String CUSTOM_GROUP_NAME = "customGroupName";
    public static final String CUSTOM_GROUP_ID = "customGroupID";
	/**
	 * The custom group filter codes 0, 1 and 2 form their own set, separate from the START_INDEX
	 * and LIMIT values of 0 that follow.
	 */
	public static final Integer ALL_CG = 0;
	public static final Integer DLP_ASSOCIATED_CG = 1;
	public static final Integer DLP_UNASSOCIATED_CG = 2;
	public static final int START_INDEX = 0;
	public static final int LIMIT = 0;
	public static final String PLATFORM_ID = "platFormID";

	public static final String CONFIG_TYPE = "CONFIG_TYPE";

	public static final String SELECTED_CG_LIST = "selectedCGList";

	public static final String DLP_APPLY_POLICY_TASK = "DLPApplyPolicyTask";
	public static final int ENDPOINT_DLP = 4;
	@Deprecated
	public static final String DLP_EVENT_REPORT_UPDATE = "DLPEventReportUpdate";
	public static final String DLP_DAILY_TASK = "DLPDailyTask";

	public static final String DLP_CRAWLER_SYNC_TASK = "DataClassificationRepoCRSSyncScheduler";
	/**
	 * Holds only the daily task and crawler sync task names; DLP_APPLY_POLICY_TASK and
	 * DLP_EVENT_REPORT_UPDATE are not in this array.
	 */
	public static final String[] SCHEDULE_TASKS = { DLP_DAILY_TASK, DLP_CRAWLER_SYNC_TASK};

	// request keys
	public static final String TASK_NAME = "taskName";
	public static final String SCHEDULER_TIME = "schedulerTime";
	public static final String POOL_NAME = "poolName";
	public static final String RESOURCE_ID = "resourceID";
	public static final String CG_CATEGORY = "cgCategory";
	public static final String INVOKED_BY = "invokedBy";

	// MODULE NAME
	public static final int CORP_BOUNDARY_MODULE = 0;
	public static final int DATA_GROUP_MODULE = 1;
	public static final int FALSE_POSITIVE_MODULE = 2;
	public static final String LABEL_ID = "labelID";
	public static final String LABEL_NAME = "labelName";

	public static final String ONDEMAND_POLICY_KEY = "ondemanddeployment";
	public static final String DLP_ALLOWED_KEY = "dlpaddonallowed";



	public static final String INSTALL_BROWSER_EXT = "installBrowserExt";
	public static final String EMAIL_AUDIT_CONSENT = "emailAuditConsent";

	/**
	 * BJ_ACTIVE and BJ_DELETED are both 1, and BJ_INACTIVE and BJ_NOT_DELETED are both 0, so a
	 * stored 1 reads as active or as deleted depending on which flag it belongs to.
	 */
	public static final int BJ_INACTIVE = 0;
	public static final int BJ_ACTIVE = 1;

	public static final int BJ_DELETED = 1;
	public static final int BJ_NOT_DELETED = 0;

	public static final int NAME_UPDATE = 0;
	public static final int STATUS_UPDATE = 1;

	/**
	 * Same string as DlpAgentJSONConstants.POLICYID, not as that class's POLICY_ID, which is
	 * policy_id.
	 */
	public static final String POLICY_ID = "policyID";
	public static final String POLICY_IDS = "policyIDs";

	public static final String POLICY_SETTINGS = "policySettings";
	public static final String AUTOCLASSIFYLABELID = "autoClassificationLabelID";

	/**
	 * Same strings as DlpAgentJSONConstants.OVERRIDE_FALSE_POSITIVE and
	 * AUTOCLASSIFY_BOUNDARY_DATA.
	 */
	public static final String AUTO_OVERRIDE = "overRideIfFalsePositive";
	public static final String AUTO_CLASSIFY = "autoClassifyBoundaryData";
	public static final String UNIDENTIFIED_FILE_FORMAT_LABELID = "unIdentifiedFileFormatsLabelID";

	public static final String EXTENSION_ID = "extensionID";
	public static final String EXTENSION_VAL = "extensionValue";

	public static final Integer SUPPORTED = 1;
	public static final Integer NOT_SUPPORTED = 0;

	/**
	 * Corporate boundary, leak prevention and data groups each get a …Data key, a …Path key and a
	 * plain name key, following one pattern.
	 */
	public static final String CORPORATE_BOUNDARY_DATA = "corporateBoundaryData";
	public static final String CORPORATE_BOUNDARY_PATH = "corporateBoundaryPath";
	public static final String CORPORATE_BOUNDARY = "corporateBoundary";

	public static final String LEAK_PREVENTION_DATA = "leakPreventionData";
	public static final String LEAK_PREVENTION_PATH = "leakPreventionPath";
	public static final String LEAK_PREVENTION = "leakPrevention";

	public static final String DATA_GROUP_DATA = "dataGroupData";
	public static final String DATA_GROUP_PATH = "dataGroupPath";
	public static final String DATA_GROUPS = "dataGroups";

	public static final String FILENAME = "fileName";
	public static final String VERSION = "version";

	// assign and remove dlp policies
	public static final String POLICY_META_FILE = "policyMetaFile";
	public static final String COLLECTION_ID = "collectionId";

	public static final String COLLECTION_IDS = "collectionIds";

	/**
	 * A boxed Integer holding 1,000,000; compare by value with equals or after unboxing, since ==
	 * on Integer objects compares identity.
	 */
	public static final Integer MAX_EVENT_LIMIT = 1000000;

	public static final int DEPLOY = 1;

	public static final int DEPLOY_IMMEDIATELY = 2;

	public static final String REMARKS = "remarks";
	public static final String EVENT = "event";
	/**
	 * A Long, so Long.equals returns false against an Integer 1; compare with long values or
	 * through longValue().
	 */
	public static final Long ALLOWED = 1L;
	public static final String ACTION_NAME = "actionName";
	public static final String IS_ALLOWED = "isAllowed";

	public static final Integer FINGERPRINT_GROUP_ID = 1;
	public static final Integer KEYWORD_GROUP_ID = 2;

	/**
	 * Two PII protection modes, 0 for none and 1 for masking.
	 */
	public static final int NO_PII_PROTECTION = 0;
	public static final int MASK_PII_DATA = 1;


	public static final String DASHBOARD_DAY_LIMIT = "dashboarddaylimit";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000; the L on the last factor makes the product a long, though
	 * this value would also fit in an int.
	 */
	public static final Long ONE_DAY_MILLI_SECONDS = 24 * 60 * 60 * 1000L;

	public static final String RULE_CLASS_FILTER = "ruleclass";
	public static final String JUSTIFICATION_MSG_FILTER = "justificationmsg";
	public static final String BOUNDARY_TYPE_FILTER = "boundarytype";
	public static final String ACTION_FILTER_FILTER = "actionfilter";

	public static final int PRODUCT_DETAILS_RULE = 2;

	public static final String IS_IMMEDIATE = "isImmediate";
	public static final String LOGIN_ID = "loginID";

	public static final String RESORCE_POLICY_UPDATE ="ResourcePolicyUpdate";
	public static final String STATUS = "status";
	public static final String APPLIED_TIME = "appliedTime";
	/**
	 * WINDOWS_PF is 1, the same value as the single entry of DLP_SUPPORTED_PLATFORM, while
	 * FIRST_RECORD and COMPUTER_COLLECTION also hold 1 as unrelated codes.
	 */
	public static final int FIRST_RECORD = 1;
	public static final int WINDOWS_PF = 1;
	public static final int COMPUTER_COLLECTION = 1;
	public static final int DLP = 2030;
	public static final int APPLY_ALWAYS = 2;

}
