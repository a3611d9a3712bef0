/*
 * Defines the string keys for one-line audit log entries of the data loss prevention module,
 * tagged with the MODULE name. Each constant's value is the same as its own name. Most operations
 * have a SUCCESS and a FAILED key; the PT_CB and PT_RULE groups also have INITIATED and IGNORED
 * keys.
 */
package com.me.smp.dlp.core.constants;

public class DlpOneLineLogConstants {

	/**
	 * Module tag that log entries built from these keys are filed under.
	 */
	public static final String MODULE = "DataLossPrevention";

	public static final String POLICY_CREATION_SUCCESS = "POLICY_CREATION_SUCCESS";
	public static final String POLICY_CREATION_FAILED = "POLICY_CREATION_FAILED";

	public static final String POLICY_MODIFICATION_SUCCESS = "POLICY_MODIFICATION_SUCCESS";
	public static final String POLICY_MODIFICATION_FAILED = "POLICY_MODIFICATION_FAILED";

	public static final String POLICY_DELETE_SUCCESS = "POLICY_DELETE_SUCCESS";
	public static final String POLICY_DELETE_FAILED = "POLICY_DELETE_FAILED";

	public static final String DATA_GROUP_CREATION_SUCCESS = "DATA_GROUP_CREATION_SUCCESS";
	public static final String DATA_GROUP_CREATION_FAILED = "DATA_GROUP_CREATION_FAILED";

	public static final String DATA_GROUP_MODIFICATION_SUCCESS = "DATA_GROUP_MODIFICATION_SUCCESS";
	public static final String DATA_GROUP_MODIFICATION_FAILED = "DATA_GROUP_MODIFICATION_FAILED";

	public static final String DATA_GROUP_DELETION_SUCCESS = "DATA_GROUP_DELETION_SUCCESS";
	public static final String DATA_GROUP_DELETION_FAILED = "DATA_GROUP_DELETION_FAILED";

	public static final String BJ_MODIFICATION_SUCCESS = "BJ_MODIFICATION_SUCCESS";
	public static final String BJ_MODIFICATION_FAILED = "BJ_MODIFICATION_FAILED";

	/**
	 * The PT_CB and PT_RULE groups each have three outcomes, so callers must log the INITIATED key
	 * and later either FAILED or IGNORED for the same item.
	 */
	public static final String PT_CB_INITIATED = "PT_CB_INITIATED";
	public static final String PT_CB_FAILED = "PT_CB_FAILED";
	public static final String PT_CB_IGNORED = "PT_CB_IGNORED";

	public static final String PT_RULE_INITIATED = "PT_RULE_INITIATED";
	public static final String PT_RULE_FAILED = "PT_RULE_FAILED";
	public static final String PT_RULE_IGNORED = "PT_RULE_IGNORED";

	public static final String DLP_SYSTEM_EVENT_SUCCESS = "DLP_SYSTEM_EVENT_SUCCESS";
	public static final String DLP_SYSTEM_EVENT_FAILED = "DLP_SYSTEM_EVENT_FAILED";
}
