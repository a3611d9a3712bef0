/*
 * Builds the file-system locations where DLP resources live, extending DCMetaDataUtil for its
 * client data directory and logger. Per-customer JSON paths for global settings, corporate
 * boundaries, data groups, leak prevention and policies go through checkAndCreateDLPDir, which
 * creates the directory on demand under getClientDataDir. The folder and location methods instead
 * assemble a relative path starting with "client-data" and never touch the disk. Global keyword
 * and fingerprint locations sit under a directory with no customer segment, and a separate lookup
 * maps metadata keys to stored file names.
 */
package com.me.smp.dlp.core.filehandling;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;

import java.io.File;
import java.util.logging.Level;

public class DLPMetaDataUtil extends DCMetaDataUtil 
{
	/**
	 * The dlp-* folder names below are placed under DLP_PARENT_DIR_NAME inside a customer's
	 * directory.
	 */
	public static final String DLP_GLOBAL_SETTING_DIR_NAME = "dlp-globalsettings";
	public static final String DLP_CORPBOUND_DIR_NAME = "dlp-corpboundary";
	public static final String DLP_LEAKPREVENTION_DIR_NAME = "dlp-leakprevention";
	public static final String DLP_DATAGROUP_DIR_NAME = "dlp-datagroup";
	public static final String DLP_POLICY_DIR_NAME="dlp-policy";
	public static final String DLP_PARENT_DIR_NAME = "dlp-resources";
	public static final String GLOBAL_SETTING_FILE_NAME = "dlp-globalsetting.json";
	public static final String DLP_CONSENT_SETTING_FILE_NAME = "dlp-consentsetting.json";
	/**
	 * Keyword and fingerprint folder names are used both under a customer's DLP_PARENT_DIR_NAME
	 * and under the global resource directory.
	 */
	public static final String KEYWORD_DIRECTORY_NAME = "KeywordFiles";
	public static final String FINGERPRINT_DIRECTORY_NAME = "FingerPrintFiles";
	/**
	 * Sits directly under client-data, with no customer ID in the path.
	 */
	public static final String DLP_GLOBAL_RESOURCE_DIR_NAME = "dlp-global-resources";
	public static final String DLP_META_REPOSITORY_FILE_NAME = "dlp-meta-repo.json";

	/**
	 * Joins getClientDataDir(customerID), DLP_PARENT_DIR_NAME and dirName, and creates that
	 * directory only when the file-access API reports it missing. The path is returned whether or
	 * not creation succeeded, so callers always get a string but the folder may not exist.
	 */
	public String checkAndCreateDLPDir(Long customerID, String dirName) {
		String metaDataDirStr = getClientDataDir(customerID) + File.separator
				+ DLP_PARENT_DIR_NAME + File.separator + dirName;

		try {
			if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(metaDataDirStr)) {
				ApiFactoryProvider.getFileAccessAPI().createDirectory(metaDataDirStr);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while creating directory "
					+ dirName, e);
		}
		return metaDataDirStr;
	}

	public String getJsonPathForGlobalSettings(Long customerID) {
		return checkAndCreateDLPDir(customerID, DLP_GLOBAL_SETTING_DIR_NAME) ;

	}

	/**
	 * Appends "<boundaryID>.json" to the created boundary directory; a null boundaryID yields
	 * "null.json", since string concatenation prints null.
	 */
	public String getJsonPathForCorpBoundary(Long customerID, Long boundaryID) {
		return checkAndCreateDLPDir(customerID, DLP_CORPBOUND_DIR_NAME)
				+ File.separator + boundaryID + ".json";
	}

	/**
	 * Relative counterpart of the boundary directory: for customer 7 it gives
	 * client-data/7/dlp-resources/dlp-corpboundary with the platform separator, without checking
	 * or creating anything.
	 */
	public String getFolderPathForCorpBundary(Long customerID) {
		StringBuffer pathStr = new StringBuffer();
		pathStr.append("client-data").append(File.separator).append(customerID)
				.append(File.separator).append(DLP_PARENT_DIR_NAME)
				.append(File.separator).append(DLP_CORPBOUND_DIR_NAME);
		return pathStr.toString();
	}

	public String getJsonPathForDataGroup(Long customerID, Long dataGroupID) {
		return checkAndCreateDLPDir(customerID, DLP_DATAGROUP_DIR_NAME)
				+ File.separator + dataGroupID + ".json";
	}

	public String getFolderPathForDataGroup(Long customerID) {
		StringBuffer pathStr = new StringBuffer();
		pathStr.append("client-data").append(File.separator).append(customerID)
				.append(File.separator).append(DLP_PARENT_DIR_NAME)
				.append(File.separator).append(DLP_DATAGROUP_DIR_NAME);
		return pathStr.toString();
	}

	public String getJsonPathForLeakPrevention(Long customerID,
			Long preventionID) {
		return checkAndCreateDLPDir(customerID, DLP_LEAKPREVENTION_DIR_NAME)
				+ File.separator + preventionID + ".json";
	}

	public String getFolderPathForLeakPrevention(Long customerID) {
		StringBuffer pathStr = new StringBuffer();
		pathStr.append("client-data").append(File.separator).append(customerID)
				.append(File.separator).append(DLP_PARENT_DIR_NAME)
				.append(File.separator).append(DLP_LEAKPREVENTION_DIR_NAME);
		return pathStr.toString();
	}

	/**
	 * Creates the policy directory as a side effect, unlike getJsonMetaPathForDlpPolicy, which
	 * returns a relative path to a file of the same name.
	 */
	public String getJsonPathForDlpPolicy(Long customerID, Long policyID) {
		return checkAndCreateDLPDir(customerID, DLP_POLICY_DIR_NAME)
				+ File.separator + policyID + ".json";
	}

	public String getJsonMetaPathForDlpPolicy(Long customerID,
			Long policyID) {
		// For customer 5 and policy 12 this builds client-data/5/dlp-resources/dlp-policy/12.json.
		StringBuffer pathStr = new StringBuffer();
		pathStr.append("client-data").append(File.separator).append(customerID)
				.append(File.separator).append(DLP_PARENT_DIR_NAME)
				.append(File.separator).append(DLP_POLICY_DIR_NAME)
				.append(File.separator).append(policyID).append(".json");
		return pathStr.toString();
	}
	
	public String getKeyWordFileLocation(Long customerID) {
		StringBuffer pathStr = new StringBuffer();
		pathStr.append("client-data").append(File.separator).append(customerID)
				.append(File.separator).append(DLP_PARENT_DIR_NAME)
				.append(File.separator).append(KEYWORD_DIRECTORY_NAME);
		return pathStr.toString();
	}

	public String getFingerprintFileLocation(Long customerID) {
		StringBuffer pathStr = new StringBuffer();
		pathStr.append("client-data").append(File.separator).append(customerID)
				.append(File.separator).append(DLP_PARENT_DIR_NAME)
				.append(File.separator).append(FINGERPRINT_DIRECTORY_NAME);
		return pathStr.toString();
	}
	
	/**
	 * Gives client-data/dlp-global-resources/KeywordFiles, with no customer ID in it.
	 */
	public String getGlobalKeyWordFileLocation() {
		StringBuffer pathStr = new StringBuffer();
		pathStr.append("client-data").append(File.separator).append(DLP_GLOBAL_RESOURCE_DIR_NAME)
				.append(File.separator).append(KEYWORD_DIRECTORY_NAME);
		return pathStr.toString();
	}
	
	public String getGlobalFingerprintFileLocation() {
		StringBuffer pathStr = new StringBuffer();
		pathStr.append("client-data").append(File.separator).append(DLP_GLOBAL_RESOURCE_DIR_NAME)
				.append(File.separator).append(FINGERPRINT_DIRECTORY_NAME);
		return pathStr.toString();
	}
	
	/**
	 * Adds a dot and the extension only when fileExtension is non-null: ("report", "pdf") gives
	 * report.pdf and ("report", null) gives report; an empty extension still adds a trailing dot.
	 */
	public String getCompleteFilename(String newDocumentName,String fileExtension) {
		StringBuffer pathStr = new StringBuffer();
		pathStr.append(newDocumentName);
		if (fileExtension != null) {
			pathStr.append(".");
			pathStr.append(fileExtension);
		}
		return pathStr.toString();
	}
	
	/**
	 * Base folder of the global keyword and fingerprint locations; DLPMetaRepoFileHandling appends
	 * DLP_META_REPOSITORY_FILE_NAME to it.
	 */
	public String getJsonPathForDlpGlobalResource() {
		StringBuffer pathStr = new StringBuffer();
		pathStr.append("client-data").append(File.separator).append(DLP_GLOBAL_RESOURCE_DIR_NAME);
		return pathStr.toString();
	}

	/**
	 * Matching ignores case, so "cgmetadata" yields cg-meta-data.json. Any unknown key is returned
	 * unchanged as the file name, and a null key throws NullPointerException at the first
	 * equalsIgnoreCase call.
	 */
	public String getMetaDataFileNameForKey(String metaDataKey) {
		String fileName = metaDataKey;
		if(metaDataKey.equalsIgnoreCase("CustomGroupsMetaData")) {
			fileName = "custom-groups.xml";
		}
		else if(metaDataKey.equalsIgnoreCase("CGMetaData")) {
			fileName = "cg-meta-data.json";
		}
		else if(metaDataKey.equalsIgnoreCase("DeletedCGMetaData")) {
			fileName = "deleted-cg.json";
		}
		else if(metaDataKey.equalsIgnoreCase("device-policy-meta-data")) {
			fileName = "device-policy-meta-data.json";
		}
		else if(metaDataKey.equalsIgnoreCase("whitelist-details")) {
			fileName = "whitelist-details.json";
		}
		else if(metaDataKey.equalsIgnoreCase("device-audit-settings")) {
			fileName = "device-audit-settings.json";
		}
		else if(metaDataKey.equalsIgnoreCase("file-audit-settings")) {
			fileName = "file-audit-settings.json";
		}
		else if(metaDataKey.equalsIgnoreCase("DLPComputerMetaData")) {
			fileName = "computer-dlp.xml";
		}
		return fileName;
	}
	/**
	 * Builds client-data/<customerID>/collections/<collnID>, outside the dlp-resources tree and
	 * without creating it.
	 */
	public String getCollnFolderPath(Long customerID, Long collnID) {
		String filePath = "client-data" + File.separator + customerID + File.separator + "collections" + File.separator + collnID;
    	return filePath;
    }
}
