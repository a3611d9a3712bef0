/*
 * Describes one managed computer for the API: identity and system details, then the
 * leak-prevention setup that applies to it. That setup covers category rules, allowed channels,
 * per-channel actions with their override flags, and on/off restrictions. Defaults come from field
 * initializers and the constructor, so a bean that Jackson builds keeps them for any property the
 * JSON omits. Getters and setters pass values and list references straight through, with no checks
 * or copies.
 */
package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.me.smp.dlp.api.v1.model.helpermodel.CategorySummaryResBean;
import com.me.smp.dlp.core.constants.DlpLeakPreventionConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Serialized inside an outer object keyed "resourceSummary", for example {"resourceSummary":
 * {"computerName": "PC1"}}.
 */
@JsonTypeName("resourceSummary")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class DetailedResourceSummaryBean {

	private String computerName;
	private String operatingSystem;
	private String servicePack;
	private String ipAddress;
	private String domain;
	private String loggedOnUser;
	/**
	 * Both times are boxed and stay null until set, unlike the action fields, which get
	 * constructor defaults.
	 */
	private Long policyLastDeployedTime;
	private Long lastBootTime;
	private String remoteOffice;
	private Long customGroupCount;
	/**
	 * These two flags start false, while mailNotify below has no initializer and stays null until
	 * set.
	 */
	private Boolean autoOverride = false;
	private Boolean autoClassify = false;
	private Boolean mailNotify;
	/**
	 * Filled with an empty list by the constructor rather than here. A setter call with null makes
	 * the getter return null.
	 */
	private List<CategorySummaryResBean> categoryRules;//List of category Classification
	/**
	 * Each channel list starts empty, so a caller that never sets it can iterate without a null
	 * check. Passing null to a setter undoes that.
	 */
	private List<String> emailClients = new ArrayList<String>();
	private List<String> emailDomains = new ArrayList<String>();
	private List<String> webDomains = new ArrayList<String>();
	private List<String> webBrowsers = new ArrayList<String>();
	private List<String> workApplications = new ArrayList<String>();
	private List<String> externalStorageDevices = new ArrayList<String>();
	private List<String> networkPrinters = new ArrayList<String>();
	private List<String> usbPrinters = new ArrayList<String>();
	/**
	 * Action codes for each channel, set to DlpLeakPreventionConstants.NOCHANGE_ID by the
	 * constructor. Upload, USB transfer, print and email each pair with a BJOverride flag that
	 * starts false. Screen capture and file access have no such flag.
	 */
	private Long screenCaptureAction;
	private Long fileUploadAction;
	private Boolean fileUploadBJOverride;
	private Long usbTransferAction;
	private Boolean usbTransferBJOverride;
	private Long printAction;
	private Boolean printBJOverride;
	private Long fileAccessAction;
	private Long emailAction;
	private Boolean emailBJOverride;
	
	/**
	 * These restriction flags get no default, so they read null, not false, until set. Code that
	 * unboxes them must check for null first.
	 */
	private Boolean previewPaneRestriction;
	private Boolean guestBrowserRestriction;
	private Boolean incognitoBrowserRestriction;
	private Boolean clipboardRestriction;
	private Boolean passwordFileRestriction;
	
	/**
	 * The only constructor, so these assignments run before any setter on every instance, and
	 * Jackson or a caller can still replace each value afterwards.
	 */
	public DetailedResourceSummaryBean(){
		this.categoryRules=new ArrayList<CategorySummaryResBean>();
		this.screenCaptureAction=DlpLeakPreventionConstants.NOCHANGE_ID;
		this.fileUploadAction=DlpLeakPreventionConstants.NOCHANGE_ID;
		this.fileUploadBJOverride=false;
		this.usbTransferAction=DlpLeakPreventionConstants.NOCHANGE_ID;
		this.usbTransferBJOverride=false;
		this.printAction=DlpLeakPreventionConstants.NOCHANGE_ID;
		this.printBJOverride=false;
		this.fileAccessAction=DlpLeakPreventionConstants.NOCHANGE_ID;
		this.emailAction=DlpLeakPreventionConstants.NOCHANGE_ID;
		this.emailBJOverride=false;
	}
	
	public String getComputerName() {
		return computerName;
	}

	public void setComputerName(String computerName) {
		this.computerName = computerName;
	}

	public String getOperatingSystem() {
		return operatingSystem;
	}

	public void setOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}

	public String getServicePack() {
		return servicePack;
	}

	public void setServicePack(String servicePack) {
		this.servicePack = servicePack;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getLoggedOnUser() {
		return loggedOnUser;
	}

	public void setLoggedOnUser(String loggedOnUser) {
		this.loggedOnUser = loggedOnUser;
	}

	public Long getPolicyLastDeployedTime() {
		return policyLastDeployedTime;
	}

	public void setPolicyLastDeployedTime(Long policyLastDeployedTime) {
		this.policyLastDeployedTime = policyLastDeployedTime;
	}

	public Long getLastBootTime() {
		return lastBootTime;
	}

	public void setLastBootTime(Long lastBootTime) {
		this.lastBootTime = lastBootTime;
	}

	public String getRemoteOffice() {
		return remoteOffice;
	}

	public void setRemoteOffice(String remoteOffice) {
		this.remoteOffice = remoteOffice;
	}

	public Long getCustomGroupCount() {
		return customGroupCount;
	}

	public void setCustomGroupCount(Long customGroupCount) {
		this.customGroupCount = customGroupCount;
	}
	
	/**
	 * Returns the boxed flag, which is false by default but can be set to null.
	 */
	public Boolean getAutoOverride() {
		return autoOverride;
	}

	public void setAutoOverride(Boolean autoOverride) {
		this.autoOverride = autoOverride;
	}

	public Boolean getAutoClassify() {
		return autoClassify;
	}

	public void setAutoClassify(Boolean autoClassify) {
		this.autoClassify = autoClassify;
	}

	/**
	 * May return null, since this flag has no default.
	 */
	public Boolean getMailNotify() {
		return mailNotify;
	}

	public void setMailNotify(Boolean mailNotify) {
		this.mailNotify = mailNotify;
	}

	/**
	 * Returns the live list, so adding to the result changes this bean.
	 */
	public List<CategorySummaryResBean> getCategoryRules() {
		return categoryRules;
	}

	public void setCategoryRules(List<CategorySummaryResBean> categoryRules) {
		this.categoryRules = categoryRules;
	}

	public List<String> getEmailClients() {
		return emailClients;
	}

	/**
	 * Stores the given list itself rather than a copy, and the other list setters below do the
	 * same.
	 */
	public void setEmailClients(List<String> emailClients) {
		this.emailClients = emailClients;
	}

	public List<String> getEmailDomains() {
		return emailDomains;
	}

	public void setEmailDomains(List<String> emailDomains) {
		this.emailDomains = emailDomains;
	}

	public List<String> getWebDomains() {
		return webDomains;
	}

	public void setWebDomains(List<String> webDomains) {
		this.webDomains = webDomains;
	}

	public List<String> getWebBrowsers() {
		return webBrowsers;
	}

	public void setWebBrowsers(List<String> webBrowsers) {
		this.webBrowsers = webBrowsers;
	}

	public List<String> getWorkApplications() {
		return workApplications;
	}

	public void setWorkApplications(List<String> workApplications) {
		this.workApplications = workApplications;
	}

	public List<String> getExternalStorageDevices() {
		return externalStorageDevices;
	}

	public void setExternalStorageDevices(List<String> externalStorageDevices) {
		this.externalStorageDevices = externalStorageDevices;
	}

	public List<String> getNetworkPrinters() {
		return networkPrinters;
	}

	public void setNetworkPrinters(List<String> networkPrinters) {
		this.networkPrinters = networkPrinters;
	}

	public List<String> getUsbPrinters() {
		return usbPrinters;
	}

	public void setUsbPrinters(List<String> usbPrinters) {
		this.usbPrinters = usbPrinters;
	}
	
	/**
	 * Returns NOCHANGE_ID until a setter changes it, and null only if a setter stored null.
	 */
	public Long getScreenCaptureAction() {
		return screenCaptureAction;
	}

	public void setScreenCaptureAction(Long screenCaptureAction) {
		this.screenCaptureAction = screenCaptureAction;
	}

	public Long getFileUploadAction() {
		return fileUploadAction;
	}

	public void setFileUploadAction(Long fileUploadAction) {
		this.fileUploadAction = fileUploadAction;
	}

	public Long getUsbTransferAction() {
		return usbTransferAction;
	}

	public void setUsbTransferAction(Long usbTransferAction) {
		this.usbTransferAction = usbTransferAction;
	}

	public Long getPrintAction() {
		return printAction;
	}

	public void setPrintAction(Long printAction) {
		this.printAction = printAction;
	}

	public Long getFileAccessAction() {
		return fileAccessAction;
	}

	public void setFileAccessAction(Long fileAccessAction) {
		this.fileAccessAction = fileAccessAction;
	}

	public Long getEmailAction() {
		return emailAction;
	}

	public void setEmailAction(Long emailAction) {
		this.emailAction = emailAction;
	}

	/**
	 * The override getters return false by default, a value set in the constructor rather than at
	 * the field.
	 */
	public Boolean getFileUploadBJOverride() {
		return fileUploadBJOverride;
	}

	public void setFileUploadBJOverride(Boolean fileUploadBJOverride) {
		this.fileUploadBJOverride = fileUploadBJOverride;
	}

	public Boolean getUsbTransferBJOverride() {
		return usbTransferBJOverride;
	}

	public void setUsbTransferBJOverride(Boolean usbTransferBJOverride) {
		this.usbTransferBJOverride = usbTransferBJOverride;
	}

	public Boolean getPrintBJOverride() {
		return printBJOverride;
	}

	public void setPrintBJOverride(Boolean printBJOverride) {
		this.printBJOverride = printBJOverride;
	}

	public Boolean getEmailBJOverride() {
		return emailBJOverride;
	}

	/**
	 * Setting an override flag does not touch the matching action value, because the two are
	 * stored independently.
	 */
	public void setEmailBJOverride(Boolean emailBJOverride) {
		this.emailBJOverride = emailBJOverride;
	}
	
	/**
	 * Returns null until set, as none of the restriction flags has a default.
	 */
	public Boolean getPreviewPaneRestriction() {
		return previewPaneRestriction;
	}

	public void setPreviewPaneRestriction(Boolean previewPaneRestriction) {
		this.previewPaneRestriction = previewPaneRestriction;
	}

	public Boolean getGuestBrowserRestriction() {
		return guestBrowserRestriction;
	}

	public void setGuestBrowserRestriction(Boolean guestBrowserRestriction) {
		this.guestBrowserRestriction = guestBrowserRestriction;
	}

	public Boolean getIncognitoBrowserRestriction() {
		return incognitoBrowserRestriction;
	}

	public void setIncognitoBrowserRestriction(Boolean incognitoBrowserRestriction) {
		this.incognitoBrowserRestriction = incognitoBrowserRestriction;
	}

	public Boolean getClipboardRestriction() {
		return clipboardRestriction;
	}

	public void setClipboardRestriction(Boolean clipboardRestriction) {
		this.clipboardRestriction = clipboardRestriction;
	}

	/**
	 * Like the other restriction getters, this may return null, so compare it with Boolean.TRUE
	 * rather than unboxing it.
	 */
	public Boolean getPasswordFileRestriction() {
		return passwordFileRestriction;
	}

	public void setPasswordFileRestriction(Boolean passwordFileRestriction) {
		this.passwordFileRestriction = passwordFileRestriction;
	}
}
