/*
 * Holds one custom group's summary for the API: who created and last changed the group, change
 * times, five counters, per-channel action codes, the lists behind each channel, category rules
 * and on/off flags. Jackson writes and reads it as plain bean properties through the getters and
 * setters, wrapped under a "summary" key. The constructor makes every list non-null before any
 * setter runs. fetchMap is the only method with logic: it copies the five counters into a separate
 * map. Each instance owns its own state, and no call order is needed beyond construction.
 */
package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.me.smp.dlp.api.v1.model.helpermodel.CategorySummaryResBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * With the name used as a wrapper object, the JSON is {"summary": {...fields...}} rather than a
 * bare object, and reading JSON into this class expects that same outer key.
 */
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
@JsonTypeName("summary")
public class SummaryBean {
    private String customGroupName;
    private Long resourceID;
    private String cgCreatedBy;
    private String cgLastModifiedBy;
    private Long cgLastModifiedTime;
    private Long policyLastModifiedTime;
    /**
     * These five counters start at 0, so a summary that was never filled in reports 0 in fetchMap
     * and in JSON rather than null; a setter can still store null over the default.
     */
    private Integer deploymentProgress = 0;
    private Integer dataClassificationFalsePositive = 0;
    private Integer corporateBoundaryFalsePositive = 0;
    private Integer businessJustificationOverrides = 0;
    private Integer computers = 0;
    /**
     * Unlike the override flags below, these flags, the action codes on the next line and the
     * restriction flags further down have no default and stay null until set, so JSON shows null
     * for them.
     */
    private Boolean autoClassify, autoOverride, mailNotify;
    private Long screenCaptureAction, emailAction, fileUploadAction, usbTransferAction, printAction, fileAccessAction;
    private List<String> emailClients,webDomains, emailDomains, webBrowsers, networkPrinters, externalStorageDevices,workApplications, usbPrinters;
    private String watermarkText;
    private List<CategorySummaryResBean> categoryRules;
    private Boolean previewPaneRestriction, guestBrowserRestriction, incognitoBrowserRestriction, clipboardRestriction, passwordFileRestriction;
    /**
     * These four override flags default to false, so their getters return false rather than null
     * when nothing has set them.
     */
    private Boolean emailBJOverride = false, fileUploadBJOverride = false, usbTransferBJOverride = false, printBJOverride = false;
    private Integer groupCategory;

    /**
     * Starts all nine list fields as empty lists, so a fresh bean serializes them as [] and
     * callers can add entries without a null check; any list setter can later replace one with
     * null.
     */
    public SummaryBean() {
        webDomains = new ArrayList<>();
        emailDomains = new ArrayList<>();
        networkPrinters = new ArrayList<>();
        emailClients = new ArrayList<>();
        webBrowsers = new ArrayList<>();
        externalStorageDevices = new ArrayList<>();
        categoryRules = new ArrayList<>();
        workApplications = new ArrayList<>();
        usbPrinters = new ArrayList<>();
    }

	/**
	 * Builds a new map on each call, keyed by the counters' field names, and leaves out every
	 * other field. For example, after only setComputers(12) the map holds computers=12 and 0 for
	 * the other four keys. Changing the map never changes the bean, and a counter set to null
	 * appears as a null value.
	 */
	public HashMap<String, Object> fetchMap() {
        HashMap<String, Object> properties = new HashMap<>();
		properties.put("dataClassificationFalsePositive", this.dataClassificationFalsePositive);
		properties.put("corporateBoundaryFalsePositive", this.corporateBoundaryFalsePositive);
		properties.put("businessJustificationOverrides", this.businessJustificationOverrides);
		properties.put("computers", this.computers);
		properties.put("deploymentProgress", this.deploymentProgress);
		return properties;
	}

    public String getCustomGroupName() {
        return customGroupName;
    }

    public void setCustomGroupName(String customGroupName) {
        this.customGroupName = customGroupName;
    }

    public Long getResourceID() {
        return resourceID;
    }

    public void setResourceID(Long resourceID) {
        this.resourceID = resourceID;
    }

    public String getCgCreatedBy() {
        return cgCreatedBy;
    }

    public void setCgCreatedBy(String cgCreatedBy) {
        this.cgCreatedBy = cgCreatedBy;
    }

    public String getCgLastModifiedBy() {
        return cgLastModifiedBy;
    }

    public void setCgLastModifiedBy(String cgLastModifiedBy) {
        this.cgLastModifiedBy = cgLastModifiedBy;
    }

    public Long getCgLastModifiedTime() {
        return cgLastModifiedTime;
    }

    public void setCgLastModifiedTime(Long cgLastModifiedTime) {
        this.cgLastModifiedTime = cgLastModifiedTime;
    }

    public Long getPolicyLastModifiedTime() {
        return policyLastModifiedTime;
    }

    public void setPolicyLastModifiedTime(Long policyLastModifiedTime) {
        this.policyLastModifiedTime = policyLastModifiedTime;
    }

    public Integer getDeploymentProgress() {
        return deploymentProgress;
    }

    /**
     * Passing null here replaces the default 0, and fetchMap then reports deploymentProgress as
     * null.
     */
    public void setDeploymentProgress(Integer deploymentProgress) {
        this.deploymentProgress = deploymentProgress;
    }

    public Integer getDataClassificationFalsePositive() {
        return dataClassificationFalsePositive;
    }

    public void setDataClassificationFalsePositive(Integer dataClassificationFalsePositive) {
        this.dataClassificationFalsePositive = dataClassificationFalsePositive;
    }

    public Integer getCorporateBoundaryFalsePositive() {
        return corporateBoundaryFalsePositive;
    }

    public void setCorporateBoundaryFalsePositive(Integer corporateBoundaryFalsePositive) {
        this.corporateBoundaryFalsePositive = corporateBoundaryFalsePositive;
    }

    public Integer getBusinessJustificationOverrides() {
        return businessJustificationOverrides;
    }

    public void setBusinessJustificationOverrides(Integer businessJustificationOverrides) {
        this.businessJustificationOverrides = businessJustificationOverrides;
    }

    public Integer getComputers() {
        return computers;
    }

    public void setComputers(Integer computers) {
        this.computers = computers;
    }

    public Boolean getAutoClassify() {
        return autoClassify;
    }

    public void setAutoClassify(Boolean autoClassify) {
        this.autoClassify = autoClassify;
    }

    public Boolean getAutoOverride() {
        return autoOverride;
    }

    public void setAutoOverride(Boolean autoOverride) {
        this.autoOverride = autoOverride;
    }

    public Boolean getMailNotify() {
        return mailNotify;
    }

    public void setMailNotify(Boolean mailNotify) {
        this.mailNotify = mailNotify;
    }

    public Long getScreenCaptureAction() {
        return screenCaptureAction;
    }

    public void setScreenCaptureAction(Long screenCaptureAction) {
        this.screenCaptureAction = screenCaptureAction;
    }

    public Long getEmailAction() {
        return emailAction;
    }

    public void setEmailAction(Long emailAction) {
        this.emailAction = emailAction;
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

    /**
     * Each list getter returns the stored list itself rather than a copy, so adding to or clearing
     * the result changes this bean directly.
     */
    public List<String> getEmailClients() {
        return emailClients;
    }

    /**
     * Each list setter keeps the caller's list reference, so later changes the caller makes show
     * up here, and passing null undoes the empty list set by the constructor.
     */
    public void setEmailClients(List<String> emailClients) {
        this.emailClients = emailClients;
    }

    public List<String> getWebDomains() {
        return webDomains;
    }

    public void setWebDomains(List<String> webDomains) {
        this.webDomains = webDomains;
    }

    public List<String> getEmailDomains() {
        return emailDomains;
    }

    public void setEmailDomains(List<String> emailDomains) {
        this.emailDomains = emailDomains;
    }

    public List<String> getWebBrowsers() {
        return webBrowsers;
    }

    public void setWebBrowsers(List<String> webBrowsers) {
        this.webBrowsers = webBrowsers;
    }

    public List<String> getNetworkPrinters() {
        return networkPrinters;
    }

    public void setNetworkPrinters(List<String> networkPrinters) {
        this.networkPrinters = networkPrinters;
    }

    public List<String> getExternalStorageDevices() {
        return externalStorageDevices;
    }

    public void setExternalStorageDevices(List<String> externalStorageDevices) {
        this.externalStorageDevices = externalStorageDevices;
    }

    public List<String> getWorkApplications() {
        return workApplications;
    }

    public void setWorkApplications(List<String> workApplications) {
        this.workApplications = workApplications;
    }

    public List<String> getUsbPrinters() {
        return usbPrinters;
    }

    public void setUsbPrinters(List<String> usbPrinters) {
        this.usbPrinters = usbPrinters;
    }

    public String getWatermarkText() {
        return watermarkText;
    }

    public void setWatermarkText(String watermarkText) {
        this.watermarkText = watermarkText;
    }

    /**
     * Returns the live list of category rule beans; an empty list, not null, means no rules unless
     * a setter stored null.
     */
    public List<CategorySummaryResBean> getCategoryRules() {
        return categoryRules;
    }

    public void setCategoryRules(List<CategorySummaryResBean> categoryRules) {
        this.categoryRules = categoryRules;
    }

    /**
     * Reads false until set, because of the field default, unlike the restriction getters below,
     * which read null.
     */
    public Boolean getEmailBJOverride() {
        return emailBJOverride;
    }

    public void setEmailBJOverride(Boolean emailBJOverride) {
        this.emailBJOverride = emailBJOverride;
    }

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

    /**
     * The restriction flags have no default, so this and the next four getters return null until a
     * setter runs; callers unboxing them to boolean must handle that case.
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

    public Boolean getPasswordFileRestriction() {
        return passwordFileRestriction;
    }

    public void setPasswordFileRestriction(Boolean passwordFileRestriction) {
        this.passwordFileRestriction = passwordFileRestriction;
    }

    /**
     * groupCategory has no default and stays null until set.
     */
    public Integer getGroupCategory() {
        return groupCategory;
    }

    public void setGroupCategory(Integer groupCategory) {
        this.groupCategory = groupCategory;
    }
}
