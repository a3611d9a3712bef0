/*
 * Assembles data-loss-prevention summaries for a custom group or for a single computer, querying
 * persistence data objects and helper utilities and copying the results into response beans. The
 * group path, getSummaryDetails, checks that the group exists, then follows its policies to the
 * first corporate boundary for allowed domains, devices, printers, applications and browsers. It
 * then adds leak-prevention actions, policy flags, rule categories and a deployment percentage.
 * The resource path, getDetailResourcePolicySummary, runs its populate helpers in a fixed order
 * and logs any failure, returning whatever was filled so far. Both paths share the
 * category-and-rule grouping helper.
 */
package com.me.smp.dlp.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.ResourceDataProvider;
import com.me.smp.common.util.SMPResourceUtil;
import com.me.smp.dlp.api.v1.model.DetailedResourceSummaryBean;
import com.me.smp.dlp.api.v1.model.DeviceBean;
import com.me.smp.dlp.api.v1.model.EmailDomainBean;
import com.me.smp.dlp.api.v1.model.NetworkPrinterBean;
import com.me.smp.dlp.api.v1.model.ProductBean;
import com.me.smp.dlp.api.v1.model.SummaryBean;
import com.me.smp.dlp.api.v1.model.WebDomainBean;
import com.me.smp.dlp.api.v1.model.helpermodel.CategorySummaryResBean;
import com.me.smp.dlp.api.v1.model.helpermodel.DataRuleBean;
import com.me.smp.dlp.core.constants.DlpBrowserConstants;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;
import com.me.smp.dlp.core.util.CorpBoundaryFPUtil;
import com.me.smp.dlp.core.util.CorpBoundaryUtil;
import com.me.smp.dlp.core.util.DataClassificationFPUtil;
import com.me.smp.dlp.core.util.DlpCGResourceUtil;
import com.me.smp.dlp.core.util.DlpCommonUtil;
import com.me.smp.dlp.core.util.DlpDeploymentSummaryUtil;
import com.me.smp.dlp.core.util.DlpPolicyUtil;
import com.me.smp.dlp.core.util.DlpResourcePolicyUtil;
import com.me.smp.dlp.core.util.FalsePositiveUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DlpSummaryService {

	/**
	 * Shared static logger; every catch block below logs through it at SEVERE before rethrowing
	 * or, in the public resource method, swallowing the exception.
	 */
	private static Logger logger = Logger.getLogger("DataLossPreventionLogger");
	
	/**
	 * Taken from getClass(), so it is the runtime class name; every log message includes it next
	 * to the method name.
	 */
	private String sourceClass = this.getClass().getName();
	
	/**
	 * Fills the count fields of the group summary: member computers, data-classification and
	 * corporate-boundary false positives, and business-justification overrides, plus the group's
	 * name and ID. The override count is queried only when the group has at least one member; with
	 * zero members it stays 0.
	 */
	private void getEventReportSummary(Long customerID, Long customGroupID, SummaryBean summaryBean) throws Exception {
		
		ResourceDataProvider.getCGCategoryID(customGroupID, customerID);
		Integer compCount =	new DlpDeploymentSummaryUtil().getCGMemberCount(customGroupID);
		
		Integer dataClassificationFP =	new DataClassificationFPUtil().getDataClassFPCount(customGroupID);
		Integer corpBoundaryFP =	new CorpBoundaryFPUtil().getCorpBoundFPCount(customGroupID);
		Integer overRideAudit =	0;
		if (compCount > 0) {
			overRideAudit =	new FalsePositiveUtil().getOverRideCount(customGroupID, customerID);
			
		}

		summaryBean.setBusinessJustificationOverrides(overRideAudit);
		String customGroupName = new SMPResourceUtil().getGroupName(customGroupID);
		
		summaryBean.setComputers(compCount);
		summaryBean.setCorporateBoundaryFalsePositive(corpBoundaryFP);
		summaryBean.setDataClassificationFalsePositive(dataClassificationFP);
			
		summaryBean.setCustomGroupName(customGroupName);
		summaryBean.setResourceID(customGroupID);
	}
	
	/**
	 * Builds the full group summary. It throws when the group detail data object is null or empty,
	 * before any other lookup runs. Data not held in that object comes from the DLP policies
	 * linked to the group: only the first corporate-boundary ID returned for those policies is
	 * used, and that boundary's items are copied out as plain string lists.
	 */
	public SummaryBean getSummaryDetails(Long customGroupID, Long customerID) throws Exception {
		SummaryBean summaryBean = new SummaryBean();
		
		DlpDeploymentSummaryUtil dlpDeploymentSummaryUtil = new DlpDeploymentSummaryUtil();
		
		DataObject dataObject = dlpDeploymentSummaryUtil.getCustomGroupDetailDO(Collections.singletonList(customGroupID));
		
		if (dataObject == null || dataObject.isEmpty()) {
			throw new Exception("Invalid Custom Group for DLP");
		}
						
		// Runs after the existence check so counts are fetched only for a known group; it also
		// sets the computer count, which the progress calculation later reads back from the bean.
		getEventReportSummary(customerID, customGroupID, summaryBean);
		
		Row resourceRow = dataObject.getFirstRow("Resource");
		Long cgUpdatedTime = (Long) resourceRow.get("DB_UPDATED_TIME");
		
		Row extRow = dataObject.getFirstRow("CustomGroupExtn");
		Long cgCreatedBy = (Long) extRow.get("CREATED_BY");
		Long lastModifiesBy = (Long) extRow.get("LAST_MODIFIED_BY");
		// User IDs from the extension row are resolved to names here; the names are set on the
		// bean only at the end of the method.
		String cgCreatedUserName = DMUserHandler.getUserNameFromUserID(cgCreatedBy);
		String cgModifiesUserName = DMUserHandler.getUserNameFromUserID(lastModifiesBy);
		
		
		Row cgRow = dataObject.getFirstRow("CustomGroup");
		Integer cgCategory = (Integer) cgRow.get("GROUP_CATEGORY");
		
		SMPPolicyDataProvider smpPolicyDataProvider = new SMPPolicyDataProvider();
		Set<Long> policiesSet = smpPolicyDataProvider.getPolicyIDAssociatedToGroup(customGroupID, "DataLossPrevention", customerID);
		List<Long> policyIds = new ArrayList<>(policiesSet);
		Long corpBoundaryId =	new DlpPolicyUtil().getCorpBoundaryIDs(policyIds).get(0);
		
		CorpBoundaryService corpBoundaryService = new CorpBoundaryService();
		
		List<WebDomainBean> webDomains = corpBoundaryService.getWebDomains(customerID, corpBoundaryId);
		List<String> webDomainsList= new ArrayList<>();
		// Only the domain strings are kept; the bean carries names, not the WebDomainBean objects.
		for(WebDomainBean bean: webDomains) {
			webDomainsList.add(bean.getWebdomainVal());
		}
		summaryBean.setWebDomains(webDomainsList);
		List<DeviceBean> devices = corpBoundaryService.getDevices(customerID, corpBoundaryId, null);
		List<String> deviceList = new ArrayList<>();
		List<String> usbPrintersList = new ArrayList<>();
		// Devices whose type ID is in ONLY_DEVICES are reported as external storage; every other
		// type lands in the USB printer list by exclusion. Both lists hold the device instance
		// path.
		for(DeviceBean bean: devices) {
			if (DlpFalsePositiveConstants.ONLY_DEVICES.contains(bean.getDeviceTypeID())) {
				deviceList.add(bean.getDeviceInstancePath());
			} else {
				usbPrintersList.add(bean.getDeviceInstancePath());
			}
		}
		summaryBean.setExternalStorageDevices(deviceList);
		summaryBean.setUsbPrinters(usbPrintersList);
		
		List<NetworkPrinterBean> networkPrinters = corpBoundaryService.getNetworkPrinter(null, corpBoundaryId);
		// The variable is reassigned to a new list before each reuse, so the list already handed
		// to the previous setter is not appended to by the next loop.
		webDomainsList= new ArrayList<>();
		for(NetworkPrinterBean i: networkPrinters) {
			webDomainsList.add(i.getPrinterName());
		}
		summaryBean.setNetworkPrinters(webDomainsList);
		
		// Work applications are the product names of the boundary's products.
		List<ProductBean> products = corpBoundaryService.getProducts(null,corpBoundaryId);
		webDomainsList= new ArrayList<>();
		for(ProductBean bean: products) {
			webDomainsList.add(bean.getProductName());
		}
		summaryBean.setWorkApplications(webDomainsList);
		
		webDomainsList= new ArrayList<>();
		Set<Long> dlpBrowsersIds = new CorpBoundaryUtil().getDLPBrowsersForBoundary(corpBoundaryId);
		// Unlike getBrowserNamesBean, this looks up each boundary browser ID directly, so an ID
		// missing from DLP_BROWSERS adds a null entry, and the order follows the returned set.
		for(Long dlpBrowsersId: dlpBrowsersIds) {
			webDomainsList.add(DlpBrowserConstants.DLP_BROWSERS.get(dlpBrowsersId));
		}
		summaryBean.setWebBrowsers(webDomainsList);
		
		// The data object is fetched for all of the group's policies, but only its first
		// CorporateBoundary, Policy and LeakPrevention rows are read below.
		DataObject corpBoundaryLeakPreventionDO = dlpDeploymentSummaryUtil.getCorpBoundaryLeakPreventionDO(policyIds);
		Row boundaryRow =	corpBoundaryLeakPreventionDO.getFirstRow("CorporateBoundary");
		String emailClient = (String) boundaryRow.get("CORPORATE_EMAIL");
		// Email clients are set only when a corporate email value exists, as a one-element list;
		// otherwise the bean's email client field is left untouched.
		if (emailClient != null)
			summaryBean.setEmailClients(Collections.singletonList(emailClient));
		
		String watermarkText = (String) boundaryRow.get("WATERMARK_TEXT");
		
		// Null and empty watermark texts are both skipped, leaving the bean's watermark field
		// unset.
		if(watermarkText != null && !watermarkText.isEmpty()){
			summaryBean.setWatermarkText(watermarkText);
		}
		
		List<EmailDomainBean> emailDomainBeans =  corpBoundaryService.getEmailDomains(null, corpBoundaryId);
		webDomainsList= new ArrayList<>();
		for(EmailDomainBean bean: emailDomainBeans) {
			webDomainsList.add(bean.getEmailDomainVal());
		}
		summaryBean.setEmailDomains(webDomainsList);
		
		// To get DLP Policy details.
		Row policyRow	= corpBoundaryLeakPreventionDO.getFirstRow("Policy");
		// The first Policy row supplies both the modified time set on the bean and the policy ID
		// used for the deployed count and the rule lookup.
		Long policyModifiedTime	= (Long) policyRow.get("MODIFIED_TIME");
		Long policyID = (Long) policyRow.get("POLICY_ID");
		
		Integer progress;
		// Percentage of member computers with the policy deployed, truncated by integer division:
		// 3 successes out of 7 computers gives 300/7 = 42. A group with no members short-circuits
		// to 0, so the division never sees a zero total.
		int total = summaryBean.getComputers();
		if (total == 0) {
			progress = 0;
		}
		else {
			int success =  dlpDeploymentSummaryUtil.getPolicyDeployedCompCount(policyID);
			progress = (success == 0) ? 0 : (success*100)/total;
		}
		
		getLekPreventionDetails(corpBoundaryLeakPreventionDO, summaryBean);
		
		// The rules object for this one policy feeds both the category list and the settings flags
		// below.
		DataObject rulesDO = dlpDeploymentSummaryUtil.getDataRuleDetails(Collections.singletonList(policyID));
		summaryBean.setCategoryRules(getDataCategorySummaryList(rulesDO));

		getSettings(rulesDO, summaryBean);
		summaryBean.setPolicyLastModifiedTime(policyModifiedTime);
		summaryBean.setCgCreatedBy(cgCreatedUserName);
		summaryBean.setCgLastModifiedBy(cgModifiesUserName);
		summaryBean.setDeploymentProgress(progress);
		summaryBean.setCgLastModifiedTime(cgUpdatedTime);
		summaryBean.setGroupCategory(cgCategory);
		return summaryBean;
	}

	/**
	 * Copies the policy's boolean settings; each flag is true only when its column equals
	 * DlpConstants.ENABLE. With no DLPPolicyDetails row nothing is set, and the bean keeps its own
	 * values.
	 */
	private void getSettings(DataObject dataObject, SummaryBean summaryBean) throws DataAccessException {
		
		Row policyRow = dataObject.getFirstRow("DLPPolicyDetails");
		if (policyRow != null) {
			
			summaryBean.setAutoClassify((policyRow.get("AUTO_CLASSIFY").equals(DlpConstants.ENABLE)));
			
			summaryBean.setAutoOverride((policyRow.get("AUTO_OVERRIDE").equals(DlpConstants.ENABLE)));
			
			summaryBean.setMailNotify((policyRow.get("MAIL_NOTIFY").equals(DlpConstants.ENABLE)));
			summaryBean.setPreviewPaneRestriction((policyRow.get("PREVIEW_PANE_RESTRICTION").equals(DlpConstants.ENABLE)));
			summaryBean.setGuestBrowserRestriction((policyRow.get("GUEST_BROWSER_RESTRICTION").equals(DlpConstants.ENABLE)));
			summaryBean.setIncognitoBrowserRestriction((policyRow.get("INCOGNITO_BROWSER_RESTRICTION").equals(DlpConstants.ENABLE)));
			summaryBean.setClipboardRestriction((policyRow.get("CLIPBOARD_RESTRICTION").equals(DlpConstants.ENABLE)));
			
			summaryBean.setPasswordFileRestriction((policyRow.get("PASSWORD_FILE_RESTRICTION").equals(DlpConstants.ENABLE)));
		}
	}
	
	/**
	 * Turns action codes from the first LeakPrevention row into bean fields. A null column is
	 * replaced by a fixed fallback: 10 for email, 9 for screen capture, 8 for the others. Code 7
	 * for email, upload, USB or print is reported as 6 with the matching BJOverride flag true; so
	 * EMAIL_ACTION 7 yields action 6 and override true, while a null EMAIL_ACTION yields 10 and
	 * false.
	 */
	private void getLekPreventionDetails(DataObject dataObject, SummaryBean summaryBean) throws DataAccessException {
		Row leakPreventionRow	= dataObject.getFirstRow("LeakPrevention");
		
		Long emailAction = (leakPreventionRow.get("EMAIL_ACTION") != null)	? (Long) leakPreventionRow.get("EMAIL_ACTION") : 10L;
		
		Long fileUploadAction =	(leakPreventionRow.get("FILE_UPLOAD_ACTION") != null) ? (Long) leakPreventionRow.get("FILE_UPLOAD_ACTION") : 8L;
		Long usbTransferAction = (leakPreventionRow.get("USB_ACTION") != null) ? (Long) leakPreventionRow.get("USB_ACTION") : 8L;
		Long filePrintAction = (leakPreventionRow.get("PRINT_ACTION") != null) ? (Long) leakPreventionRow.get("PRINT_ACTION") : 8L;
		summaryBean.setScreenCaptureAction((leakPreventionRow.get("SCREEN_CAPTURE_ACTION") != null) ? (Long) leakPreventionRow.get("SCREEN_CAPTURE_ACTION") : 9L);
		summaryBean.setFileAccessAction((leakPreventionRow.get("FILE_ACCESS_ACTION") != null) ? (Long) leakPreventionRow.get("FILE_ACCESS_ACTION") : 8L);
		// This value is overwritten by either branch of the print block below, which sets 6
		// instead when the code is 7.
		summaryBean.setPrintAction(filePrintAction);

		//email related
		if (emailAction == 7) {
			summaryBean.setEmailAction(6L);
			summaryBean.setEmailBJOverride(true);
		} else {
			summaryBean.setEmailAction(emailAction);
			summaryBean.setEmailBJOverride(false);
		}
		
		//file upload related
		if (fileUploadAction == 7) {
			summaryBean.setFileUploadAction(6L);
			summaryBean.setFileUploadBJOverride(true);
		} else {
			summaryBean.setFileUploadAction(fileUploadAction);
			summaryBean.setFileUploadBJOverride(false);
		}
		
		//usb transfer related
		if (usbTransferAction == 7) {
			summaryBean.setUsbTransferAction(6L);
			summaryBean.setUsbTransferBJOverride(true);
		} else {
			summaryBean.setUsbTransferAction(usbTransferAction);
			summaryBean.setUsbTransferBJOverride(false);
		}
		
		//File Print related
		if (filePrintAction == 7) {
			summaryBean.setPrintAction(6L);
			summaryBean.setPrintBJOverride(true);
		} else {
			summaryBean.setPrintAction(filePrintAction);
			summaryBean.setPrintBJOverride(false);
		}
	}
	
	/**
	 * Builds the per-computer summary and never throws: any exception from the helpers is logged,
	 * and the bean is returned as filled up to the failing step. If populateResourceDetails fails,
	 * for example because no resource details exist, no later section is attempted.
	 */
	public DetailedResourceSummaryBean getDetailResourcePolicySummary(Long resourceId) {
		
		DetailedResourceSummaryBean detailedResourceSummaryBean = new DetailedResourceSummaryBean();
		
		try {
			
			populateResourceDetails(detailedResourceSummaryBean, resourceId);
			DataObject detailedResourceSummaryDO = new DlpResourcePolicyUtil().getDLPDetailedResourceSummary(resourceId);
			
			// Policy settings, leak-prevention actions and rule categories come only from this
			// object; when it is empty those fields stay unset, while corporate-boundary items are
			// still read by resource ID.
			if (!detailedResourceSummaryDO.isEmpty()) {
				
				populateResPolicyDetails(detailedResourceSummaryBean , detailedResourceSummaryDO);
				populateResLeakPreventionDetails(detailedResourceSummaryBean, detailedResourceSummaryDO);
				detailedResourceSummaryBean.setCategoryRules(getDataCategorySummaryList(detailedResourceSummaryDO));
			}
			
			populateResCorpBoundayDetails(detailedResourceSummaryBean, resourceId);
			
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "class : "+sourceClass+" , method : getDetailResourcePolicySummary",exception);
		}
		
		return detailedResourceSummaryBean;
	}
	
	/**
	 * Copies name, domain, operating system, service pack, logged-on users, boot time, IP address
	 * and branch office from single rows of the resource detail object, then the latest policy
	 * deployment time and the custom group count. An empty object raises an exception; each
	 * failure is logged here and rethrown, so the caller logs it a second time.
	 */
	private void populateResourceDetails(DetailedResourceSummaryBean detailedResourceSummaryBean, Long resourceID) throws Exception {
		
		try {
			
			DataObject resourceDetailDO = new DlpResourcePolicyUtil().getDLPResourceDetail(resourceID);
		
			if (resourceDetailDO.isEmpty()) {
				throw new Exception("No resource details for the given resourceID");
			} 
			
			Row resourceRow = resourceDetailDO.getRow("Resource");
			detailedResourceSummaryBean.setComputerName((String) resourceRow.get("NAME"));
			detailedResourceSummaryBean.setDomain((String) resourceRow.get("DOMAIN_NETBIOS_NAME"));
			
			Row computerRow = resourceDetailDO.getRow("Computer");
			detailedResourceSummaryBean.setOperatingSystem((String) computerRow.get("OS_NAME"));
			detailedResourceSummaryBean.setServicePack((String) computerRow.get("SERVICE_PACK"));
			
			Row agentContactRow = resourceDetailDO.getRow("AgentContact");
			detailedResourceSummaryBean.setLoggedOnUser((String) agentContactRow.get("LOGGED_ON_USERS"));
			detailedResourceSummaryBean.setLastBootTime((Long) agentContactRow.get("LAST_BOOTUP_TIME"));
			detailedResourceSummaryBean.setIpAddress((String) resourceDetailDO.getRow("ResourceMACIP").get("IP_ADDRESS"));
			detailedResourceSummaryBean.setRemoteOffice((String) resourceDetailDO.getRow("BranchOfficeDetails").get("BRANCH_OFFICE_NAME"));
			
			// Stays null when there are no ResourcePolicy rows, keeping that case apart from a
			// real time; otherwise it starts at 0 and keeps the largest APPLIED_TIME, so rows with
			// 100, 250 and 180 give 250.
			Long recentPolicyDeployedTime = null;
			Iterator resourcePolicyIterator = resourceDetailDO.getRows("ResourcePolicy");
			if (resourcePolicyIterator.hasNext()) {
				recentPolicyDeployedTime = 0L;
				while(resourcePolicyIterator.hasNext()) {
					Row resourcePolicyRow = (Row) resourcePolicyIterator.next();
					Long policyDeployedTime = (Long) resourcePolicyRow.get("APPLIED_TIME");
					if (recentPolicyDeployedTime < policyDeployedTime) {
						recentPolicyDeployedTime = policyDeployedTime;
					}
				}
			}
			detailedResourceSummaryBean.setPolicyLastDeployedTime(recentPolicyDeployedTime);
			
			detailedResourceSummaryBean.setCustomGroupCount(new DlpCGResourceUtil().getCustomGroupCount(resourceID));
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "class : "+sourceClass+" , method : populateResourceDetails",exception);
			throw exception;
		}
		
	}
	
	/**
	 * Mirrors getSettings for one resource but reads the first ResDeploymentPolicySetting row.
	 * Mail notification is not taken from a column; it is asked of DlpPolicyDeployService using
	 * the row's SETTING_RESOURCE_ID.
	 */
	private void populateResPolicyDetails(DetailedResourceSummaryBean detailedResourceSummaryBean, DataObject detailedResourceSummaryDO) throws DataAccessException {
		try {
			Row policySettingRow = detailedResourceSummaryDO.getFirstRow("ResDeploymentPolicySetting");
			detailedResourceSummaryBean.setAutoOverride((policySettingRow.get("AUTO_OVERRIDE").equals(DlpConstants.ENABLE)));
			
			detailedResourceSummaryBean.setAutoClassify((policySettingRow.get("AUTO_CLASSIFY").equals(DlpConstants.ENABLE)));
			
			detailedResourceSummaryBean.setMailNotify(new DlpPolicyDeployService().isNotificationEnabled((Long) policySettingRow.get("SETTING_RESOURCE_ID")));
			detailedResourceSummaryBean.setPreviewPaneRestriction((policySettingRow.get("PREVIEW_PANE_RESTRICTION").equals(DlpConstants.ENABLE)));
			detailedResourceSummaryBean.setGuestBrowserRestriction((policySettingRow.get("GUEST_BROWSER_RESTRICTION").equals(DlpConstants.ENABLE)));
			detailedResourceSummaryBean.setIncognitoBrowserRestriction((policySettingRow.get("INCOGNITO_BROWSER_RESTRICTION").equals(DlpConstants.ENABLE)));
			detailedResourceSummaryBean.setClipboardRestriction((policySettingRow.get("CLIPBOARD_RESTRICTION").equals(DlpConstants.ENABLE)));
			detailedResourceSummaryBean.setPasswordFileRestriction((policySettingRow.get("PASSWORD_FILE_RESTRICTION").equals(DlpConstants.ENABLE)));
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "class : "+sourceClass+" , method : populateResPolicyDetails",exception);
			throw exception;
		}
	}

	/**
	 * Applies the same 7-to-6 mapping as getLekPreventionDetails to the email, upload, USB and
	 * print actions; screen capture and file access are copied as stored. With no
	 * ResLeakPrevention row, none of these fields are set.
	 */
	private void populateResLeakPreventionDetails(DetailedResourceSummaryBean detailedResourceSummaryBean, DataObject detailedResourceSummaryDO) throws DataAccessException {
		try {
			Row leakPreventionRow = detailedResourceSummaryDO.getRow("ResLeakPrevention");
			// Unlike the group summary, this applies no defaults for null actions. A null email,
			// upload, USB or print action is passed through with its BJOverride flag false.
			if (leakPreventionRow != null) {
				Long emailAction =	(Long) leakPreventionRow.get("EMAIL_ACTION");
				Long fileAccessAction =	(Long) leakPreventionRow.get("FILE_ACCESS_ACTION");
				Long fileUploadAction =	(Long) leakPreventionRow.get("FILE_UPLOAD_ACTION");
				Long usbTransferAction	= (Long) leakPreventionRow.get("USB_ACTION");
				Long filePrintAction =	(Long) leakPreventionRow.get("PRINT_ACTION");
				detailedResourceSummaryBean.setScreenCaptureAction((Long) leakPreventionRow.get("SCREEN_CAPTURE_ACTION"));
				detailedResourceSummaryBean.setFileAccessAction(fileAccessAction);
				// Email related
				if (emailAction != null && emailAction == 7) {
					detailedResourceSummaryBean.setEmailAction(6L);
					detailedResourceSummaryBean.setEmailBJOverride(true);
				} else {
					detailedResourceSummaryBean.setEmailAction(emailAction);
					detailedResourceSummaryBean.setEmailBJOverride(false);
				}
				// file upload related
				if (fileUploadAction != null && fileUploadAction ==	7) {
					detailedResourceSummaryBean.setFileUploadAction(6L);
					detailedResourceSummaryBean.setFileUploadBJOverride(true);
				} else {
					detailedResourceSummaryBean.setFileUploadAction(fileUploadAction);
					detailedResourceSummaryBean.setFileUploadBJOverride(false);
				}
				// usb transfer related
				if (usbTransferAction != null && usbTransferAction == 7) {
					detailedResourceSummaryBean.setUsbTransferAction(6L);
					detailedResourceSummaryBean.setUsbTransferBJOverride(true);
				} else {
					detailedResourceSummaryBean.setUsbTransferAction(usbTransferAction);
					detailedResourceSummaryBean.setUsbTransferBJOverride(false);
				}
				// File Print related
				if (filePrintAction != null && filePrintAction	== 7) {
					detailedResourceSummaryBean.setPrintAction(6L);
					detailedResourceSummaryBean.setPrintBJOverride(true);
				} else {
					detailedResourceSummaryBean.setPrintAction(filePrintAction);
					detailedResourceSummaryBean.setPrintBJOverride(false);
				}
			}
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "class : "+sourceClass+" , method : populateResLeakPreventionDetails",exception);
			throw exception;
		}
	}
		
	/**
	 * Fills the corporate-boundary lists for one resource. Each lookup passes null for its first
	 * two arguments and the resource ID last, and getCorpBoundSummaryBean reduces each result
	 * table to one string column. Browser IDs become names through getBrowserNamesBean, and
	 * devices are split the same way as in the group summary.
	 */
	private void populateResCorpBoundayDetails(DetailedResourceSummaryBean detailedResourceSummaryBean, Long resourceID) throws Exception {
		
		try {
			CorpBoundaryUtil corpBoundaryUtil = new CorpBoundaryUtil();
			DataObject dataObject = corpBoundaryUtil.getApps(null, null, resourceID); // Work Applications
			detailedResourceSummaryBean.setWorkApplications(getCorpBoundSummaryBean(dataObject, "ACPProductDetails", "PRODUCT_NAME"));
			
			dataObject = corpBoundaryUtil.getDLPEmailDomains(null, null, resourceID); 
			detailedResourceSummaryBean.setEmailDomains(getCorpBoundSummaryBean(dataObject, "DLPEmailDomains", "EMAIL_DOMAIN"));
			
			dataObject = corpBoundaryUtil.getDLPNetworkPrinter(null, null, resourceID); 
			detailedResourceSummaryBean.setNetworkPrinters(getCorpBoundSummaryBean(dataObject, "DLPNetworkPrinters", "PRINTER_NAME"));
			
			dataObject = corpBoundaryUtil.getDLPWebDomains(null, null, resourceID); 
			detailedResourceSummaryBean.setWebDomains(getCorpBoundSummaryBean(dataObject, "DLPWebDomains", "WEB_DOMAIN_VAL"));
			
			Set<Long> dlpBrowserIds = corpBoundaryUtil.getDLPBrowsersForResource(resourceID);
			detailedResourceSummaryBean.setWebBrowsers(getBrowserNamesBean(dlpBrowserIds));
			
			// Email clients come from a plain record lookup on ResCorporateEmailClient by
			// RESOURCE_ID rather than from a boundary utility call.
			dataObject = new DlpCommonUtil().getRecord("ResCorporateEmailClient","RESOURCE_ID", resourceID); // Email Clients
			detailedResourceSummaryBean.setEmailClients(getCorpBoundSummaryBean(dataObject, "ResCorporateEmailClient", "CORPORATE_EMAIL_CLIENT_VALUE"));
			
			 // External Storage DEvices and USB printers
			List<DeviceBean> devices = new CorpBoundaryService().getDevices(null, null, resourceID);
			List<String> deviceList = new ArrayList<>();
			List<String> usbPrintersList = new ArrayList<>();
			for (DeviceBean bean: devices) {
				if (DlpFalsePositiveConstants.ONLY_DEVICES.contains(bean.getDeviceTypeID())) {
					deviceList.add(bean.getDeviceInstancePath());
				} else {
					usbPrintersList.add(bean.getDeviceInstancePath());
				}
			}
			detailedResourceSummaryBean.setExternalStorageDevices(deviceList);
			detailedResourceSummaryBean.setUsbPrinters(usbPrintersList);
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "class : "+sourceClass+" , method : populateResCorpBoundayDetails",exception);
			throw exception;
		}
		
	}
	
	/**
	 * Collects one string column from every row of the named table. Returns null when the data
	 * object yields no iterator, and otherwise a list that may be empty; a null cell is added as a
	 * null element.
	 */
	private List<String> getCorpBoundSummaryBean(DataObject dataObject, String table, String column) throws DataAccessException {
		
		List<String> groupItemList = null;
		try {
			Iterator corpBoundIterator = dataObject.getRows(table);
			if (corpBoundIterator != null) {
				groupItemList = new ArrayList<>();
				while (corpBoundIterator.hasNext()) {
					Row corpBoundRow = (Row) corpBoundIterator.next();
					groupItemList.add((String) corpBoundRow.get(column));
				}
			}
				
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "class : "+sourceClass+" , method : getCorpBoundSummaryBean",exception);
			throw exception;
		}
		return groupItemList;
	}


	/**
	 * Walks the DLP_BROWSERS keys and keeps those present in the given set, so unknown IDs are
	 * dropped and the result follows the map's key order rather than the set's. Each key appears
	 * at most once.
	 */
	private List<String> getBrowserNamesBean(Set<Long> dlpBrowsersIds) {
		return DlpBrowserConstants.DLP_BROWSERS.keySet().stream().filter(dlpBrowsersIds::contains).map(DlpBrowserConstants.DLP_BROWSERS::get).collect(Collectors.toList());
	}
	
	/**
	 * Groups the rules in the data object by data category. For each DataCategory row it selects
	 * the DataRules rows linked to that category through DataCategoryToRuleRel, and a category
	 * with no linked rules is left out. CustomDataRules rows, which carry no category, are
	 * appended last as a single "Custom Rules" entry, and only when at least one exists.
	 */
	private List<CategorySummaryResBean> getDataCategorySummaryList(DataObject summaryDO) throws DataAccessException {
		
		List<CategorySummaryResBean> categorySummaryResBeanList = new ArrayList<>();
		
		try {					
			Iterator dataCategoryIterator = summaryDO.getRows("DataCategory");				
			while (dataCategoryIterator.hasNext()) {
				
				CategorySummaryResBean categorySummaryResBean = new CategorySummaryResBean();
				List<DataRuleBean> dataRuleNameList = new ArrayList<>();
				
				Row dataCategoryRow = (Row) dataCategoryIterator.next();
				
				Long dataCategoryId = (Long) dataCategoryRow.get("DATACATEGORY_ID");
				// comparator 0: equal
				Criteria dataCategoryIdCriteria = new Criteria(new Column("DataCategoryToRuleRel", "DATACATEGORY_ID"), dataCategoryId, 0);
				// join type 2: inner join
				Join dataCategoryToRuleJoin = new Join("DataRules", "DataCategoryToRuleRel", new String[] {"DATARULE_ID"}, new String[] {"DATARULE_ID"}, 2);
				Iterator dataRuleIterator = summaryDO.getRows("DataRules", dataCategoryIdCriteria, dataCategoryToRuleJoin);
				
				while (dataRuleIterator.hasNext()) {
					Row dataRuleRow = (Row) dataRuleIterator.next();
					
					DataRuleBean dataRuleBean = new DataRuleBean();
					dataRuleBean.setRuleId((Long) dataRuleRow.get("DATARULE_ID"));
					dataRuleBean.setRuleName((String) dataRuleRow.get("DATARULE_NAME"));
					dataRuleNameList.add(dataRuleBean);
				}
				
				// The category name is read only here, so a category without rules produces no
				// bean at all.
				if (!dataRuleNameList.isEmpty()) {
					categorySummaryResBean.setCategoryName((String) dataCategoryRow.get("DATACATEGORY_NAME"));
					categorySummaryResBean.setRuleList(dataRuleNameList);
					categorySummaryResBeanList.add(categorySummaryResBean);
				}
				
			}   
			
			List<DataRuleBean> customRuleList = new ArrayList<>();
			
			Iterator customRuleIterator = summaryDO.getRows("CustomDataRules");
			
			while(customRuleIterator.hasNext()) {
				
				Row customRuleRow = (Row) customRuleIterator.next();
				DataRuleBean customRuleBean = new DataRuleBean();
				
				customRuleBean.setRuleId((Long) customRuleRow.get("DATARULE_ID"));
				customRuleBean.setRuleName((String) customRuleRow.get("DATARULE_NAME"));
				customRuleList.add(customRuleBean);
			}
			
			if (!customRuleList.isEmpty()) {
				
				CategorySummaryResBean customCategory = new CategorySummaryResBean();
				customCategory.setCategoryName("Custom Rules");
				customCategory.setRuleList(customRuleList);
				categorySummaryResBeanList.add(customCategory);
			}
                
		} catch (Exception exception) {
			// Logs and rethrows, so the failure reaches getSummaryDetails as a thrown exception
			// and getDetailResourcePolicySummary as a logged one.
			logger.log(Level.SEVERE, "class : "+sourceClass+" , method : populateResDataClassificationDetails",exception);
			throw exception;
		}
		return categorySummaryResBeanList;
	}
}
