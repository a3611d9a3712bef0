/*
 * Holds one DLP policy as read from or written to JSON or XML, with bean validation marks on the
 * fields the request must carry. Three fetch methods flatten the bean into string-keyed maps: one
 * for the core policy row, one for the corporate boundary settings and one for the leak prevention
 * settings. Each replaces nulls with defaults such as -1, empty strings or empty lists. Two
 * populate methods read the boundary and leak prevention maps back into the fields. They undo the
 * empty-watermark and action-7 encodings, so a fetch followed by a populate restores those values.
 */
package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With WRAPPER_OBJECT and the type name "policy", Jackson reads and writes the JSON as {"policy":
 * {...}}; JSON properties with no matching field are skipped rather than failing the read.
 */
@XmlRootElement
@JsonTypeName("policy")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class DlpPolicyBean {

    private Long policyID;
    private String policyName;
    private String description;
    /**
     * These defaults of 2 and 1 hold only when the JSON omits the property; an explicit null still
     * reaches fetchPolicyMap, which then writes 0.
     */
    private Integer actionType = 2;
    private Integer platformID = 1;
    private String policyType;
    private Long createdTime;
    private Long modifiedTime;
    private Long createdUserID;
    private Long modifiedUserID;
    @NotNull
    private Long resourceID;
    
    @NotEmpty
    private String name;
    private Boolean autoOverride;
    private Boolean autoClassify;
    private Boolean mailNotify;
    @NotEmpty
    private List<Long> classificationIDs;
    
    //Corp boundary settings
    private Long boundaryID;
    private String emailClient;
    private List<EmailDomainBean> emailDomains;
    private List<WebDomainBean> webDomains;
    private List<Long> browsers;
    private List<Long> products;
    private List<DeviceBean> devices;
    private List<NetworkPrinterBean> networkPrinters;
    private String watermarkText;
    private Boolean watermarkEnabled;
    
    //Leak prevention settings; action 6 with a BJ override is stored as 7
    private Long leakPreventionID;
    /**
     * screenCaptureAction and fileAccessAction have no override flag, so they are written and read
     * with no 6/7 translation.
     */
    @NotNull
    private Long screenCaptureAction;
    @NotNull
    private Long emailAction;
    /**
     * The four override flags start false so fetchLeakPreventionMap can unbox them;
     * populateLeakPrevention sets one true on reading a stored 7, and the setters can set them
     * too.
     */
    private Boolean emailBJOverride = false;
    @NotNull
    private Long fileAccessAction;
    @NotNull
    private Long fileUploadAction;
    private Boolean fileUploadBJOverride = false;
    @NotNull
    private Long usbTransferAction;
    private Boolean usbTransferBJOverride = false;
    @NotNull
    private Long printAction;
    private Boolean printBJOverride = false;
    
    private Boolean previewPaneRestriction;
    private Boolean guestBrowserRestriction;
    private Boolean incognitoBrowserRestriction;
    private Boolean clipboardRestriction;
    private Boolean passwordFileRestriction;
    
    /**
     * fetchPolicyMap writes a null value as -1, not 0 as for actionType and platformID.
     */
    private Integer cgCategory;

    /**
     * Builds the core policy row. Nulls become -1 for Long IDs and times, an empty string for
     * text, 0 for actionType and platformID, and -1 for cgCategory. Each Long ternary mixes long
     * with the int literal -1, so those entries are boxed as Long, while the int-only ternaries
     * box as Integer. classificationIDs is put as the bean's own list when set, so changes made
     * through the map reach the bean.
     */
    public HashMap<String, Object> fetchPolicyMap(){
        HashMap<String, Object> properties = new HashMap<String, Object>();
        properties.put("policyID", (policyID != null ? policyID.longValue() : -1));
        properties.put("policyName", (policyName != null ? policyName : ""));
        properties.put("description", (description != null ? description : ""));
        properties.put("actionType", (actionType != null ? actionType.intValue() : 0));
        properties.put("platformID", (platformID != null ? platformID.intValue() : 0));
        properties.put("policyType", (policyType != null ? policyType : ""));
        properties.put("createdTime", (createdTime != null ? createdTime.longValue() : -1));
        properties.put("modifiedTime", (modifiedTime != null ? modifiedTime.longValue() : -1));
        properties.put("createdUserID", (createdUserID != null ? createdUserID.longValue() : -1));
        properties.put("modifiedUserID", (modifiedUserID != null ? modifiedUserID.longValue() : -1));
        properties.put("resourceID", (resourceID != null ? resourceID.longValue() : -1));
        
        properties.put("cgCategory", (cgCategory != null ? cgCategory.intValue() : -1));
        
        properties.put("name", (name != null ? name : ""));
        properties.put("classificationIDs", (classificationIDs != null ? classificationIDs : new ArrayList<>()));
        // A null autoOverride, autoClassify or mailNotify is written as 0, the same as false.
        // The same holds for the five restriction flags below.
        properties.put("autoOverride", (Boolean.TRUE.equals(autoOverride)?1:0));
        properties.put("autoClassify", (Boolean.TRUE.equals(autoClassify)?1:0));
        properties.put("mailNotify", (Boolean.TRUE.equals(mailNotify)?1:0));
        
        // A null restriction flag is written as 0; true maps to 1 and false to 0.
        properties.put("previewPaneRestriction", (Boolean.TRUE.equals(previewPaneRestriction)?1:0));
        properties.put("guestBrowserRestriction", (Boolean.TRUE.equals(guestBrowserRestriction)?1:0));
        properties.put("incognitoBrowserRestriction", (Boolean.TRUE.equals(incognitoBrowserRestriction)?1:0));
        properties.put("clipboardRestriction", (Boolean.TRUE.equals(clipboardRestriction)?1:0));
        properties.put("passwordFileRestriction", (Boolean.TRUE.equals(passwordFileRestriction)?1:0));
         
        // The same boundaryID and leakPreventionID values also head the maps built by
        // fetchCorpBoundaryMap and fetchLeakPreventionMap.
        properties.put("boundaryID", (boundaryID != null ? boundaryID.longValue() : -1));
        properties.put("leakPreventionID", (leakPreventionID != null ? leakPreventionID.longValue() : -1));
        return properties;
    }
    
    /**
     * Builds the boundary settings map. With isModify false it adds createdTime and createdUserID;
     * createdTime takes the modified time, not the createdTime field, so a new row gets equal
     * created and modified times. isModify must not be null, since the if unboxes it.
     */
    public HashMap<String, Object> fetchCorpBoundaryMap(Boolean isModify){
        HashMap<String, Object> corpBoundaryMap = new HashMap<String, Object>();
        
        corpBoundaryMap.put("boundaryID", (boundaryID != null ? boundaryID.longValue() : -1));
        // An emailClient of "none" is written as null, as is a null one; any other string is
        // written unchanged.
        corpBoundaryMap.put("emailClient", (emailClient != null ? (emailClient.equals("none") ? null : emailClient) : null));
        corpBoundaryMap.put("emailDomains", (emailDomains != null ? emailDomains : new ArrayList<>()));
        corpBoundaryMap.put("webDomains", (webDomains != null ? webDomains : new ArrayList<>()));
        corpBoundaryMap.put("browsers", (browsers != null ? browsers : new ArrayList<>()));
        corpBoundaryMap.put("products", (products != null ? products : new ArrayList<>()));
        corpBoundaryMap.put("devices", (devices != null ? devices : new ArrayList<>()));
        corpBoundaryMap.put("networkPrinters", (networkPrinters != null ? networkPrinters : new ArrayList<>()));
        // Null text becomes an empty string here, and populateCorpBoundary turns an empty string
        // back into null. watermarkEnabled, unlike the other values, is put as is and may be null.
        corpBoundaryMap.put("watermarkText", (watermarkText == null ? "" : watermarkText));
        corpBoundaryMap.put("watermarkEnabled", watermarkEnabled);
        corpBoundaryMap.put("modifiedTime", getModifiedTime());
        corpBoundaryMap.put("modifiedUserID", getModifiedUserID());
        if(!isModify){
            corpBoundaryMap.put("createdTime", getModifiedTime());
            corpBoundaryMap.put("createdUserID", getCreatedUserID());
        }
        
        return corpBoundaryMap;
    }
    
    /**
     * Builds the leak prevention map with the same isModify rule as fetchCorpBoundaryMap. Null
     * actions become -1. For email, file upload, USB transfer and print, an action of 6 whose
     * override flag is true is written as 7. For example, emailAction 6 with emailBJOverride true
     * gives 7, 6 with false gives 6, and 5 with true stays 5.
     */
    public HashMap<String, Object> fetchLeakPreventionMap(Boolean isModify){
        HashMap<String, Object> leakPreventionMap = new HashMap<String, Object>();
        
        leakPreventionMap.put("leakPreventionID", (leakPreventionID != null ? leakPreventionID.longValue() : -1));
        leakPreventionMap.put("screenCaptureAction", (screenCaptureAction != null ? screenCaptureAction.longValue() : -1));
        // The && short-circuits, so an override flag is unboxed only when its action is 6; a null
        // flag at that point throws NullPointerException.
        leakPreventionMap.put("emailAction", (emailAction == null ? -1 : (emailAction.longValue() == 6L && emailBJOverride ? 7L : emailAction.longValue())));
        leakPreventionMap.put("fileAccessAction", (fileAccessAction == null ? -1 : fileAccessAction.longValue()));
        leakPreventionMap.put("fileUploadAction", (fileUploadAction == null ? -1 : (fileUploadAction.longValue() == 6L && fileUploadBJOverride ? 7L : fileUploadAction.longValue())));
        leakPreventionMap.put("usbTransferAction", (usbTransferAction == null ? -1 : (usbTransferAction.longValue() == 6L && usbTransferBJOverride ? 7L : usbTransferAction.longValue())));
        leakPreventionMap.put("printAction", (printAction == null ? -1 : (printAction.longValue() == 6L && printBJOverride ? 7L : printAction.longValue())));
        leakPreventionMap.put("modifiedTime", getModifiedTime());
        leakPreventionMap.put("modifiedUserID", getModifiedUserID());
        if(!isModify){
            leakPreventionMap.put("createdTime", getModifiedTime());
            leakPreventionMap.put("createdUserID", getCreatedUserID());
        }
        
        return leakPreventionMap;
    }
    
    /**
     * Reads back a boundary map such as fetchCorpBoundaryMap builds. The casts need the stored
     * types, Long for boundaryID and Boolean for watermarkEnabled; a number stored as Integer
     * throws ClassCastException. The list casts are unchecked, so wrong element types surface only
     * when the lists are used.
     */
    public void populateCorpBoundary(HashMap<String, Object> corpBoundaryMap){
        boundaryID = (Long) corpBoundaryMap.get("boundaryID");
        // emailClient is stored as read; a null stays null and is not turned back into "none".
        emailClient = (String) corpBoundaryMap.get("emailClient");
        emailDomains = (List<EmailDomainBean>) corpBoundaryMap.get("emailDomains");
        webDomains = (List<WebDomainBean>) corpBoundaryMap.get("webDomains");
        browsers = (List<Long>) corpBoundaryMap.get("browsers");
        products = (List<Long>) corpBoundaryMap.get("products");
        devices = (List<DeviceBean>) corpBoundaryMap.get("devices");
        networkPrinters = (List<NetworkPrinterBean>) corpBoundaryMap.get("networkPrinters");
        // The map must hold a non-null watermarkText, or toString throws; an empty string becomes
        // null, reversing fetchCorpBoundaryMap.
        watermarkText = corpBoundaryMap.get("watermarkText").toString().equals("") ? null : corpBoundaryMap.get("watermarkText").toString();
        watermarkEnabled = (Boolean) corpBoundaryMap.get("watermarkEnabled");
    }
    
    /**
     * Reads back a leak prevention map. Each action must be stored as a Long, since a boxed
     * Integer fails the cast. The four actions with an override call longValue and throw
     * NullPointerException when missing.
     */
    public void populateLeakPrevention(HashMap<String, Object> leakPreventionMap){
        leakPreventionID = (Long) leakPreventionMap.get("leakPreventionID");
        screenCaptureAction = (Long) leakPreventionMap.get("screenCaptureAction");
        fileAccessAction = (Long) leakPreventionMap.get("fileAccessAction");
        
        emailAction = (Long) leakPreventionMap.get("emailAction");
        // A stored 7 splits into action 6 with the override flag set, so 7 becomes emailAction 6
        // and emailBJOverride true. Any other value leaves the flag as it was, so a flag already
        // true on this bean stays true.
        if (emailAction.longValue() == 7L) {
            emailAction = 6L;
            emailBJOverride = true;
        }
        fileUploadAction = (Long) leakPreventionMap.get("fileUploadAction");
        if (fileUploadAction.longValue() == 7L) {
            fileUploadAction = 6L;
            fileUploadBJOverride = true;
        }
        usbTransferAction = (Long) leakPreventionMap.get("usbTransferAction");
        if (usbTransferAction.longValue() == 7L) {
            usbTransferAction = 6L;
            usbTransferBJOverride = true;
        }
        printAction = (Long) leakPreventionMap.get("printAction");
        if (printAction.longValue() == 7L) {
            printAction = 6L;
            printBJOverride = true;
        }
    }
    
    public Long getPolicyID() {
        return policyID;
    }

    public void setPolicyID(Long policyID) {
        this.policyID = policyID;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getActionType() {
        return actionType;
    }

    public void setActionType(Integer actionType) {
        this.actionType = actionType;
    }

    public Integer getPlatformID() {
        return platformID;
    }

    public void setPlatformID(Integer platformID) {
        this.platformID = platformID;
    }

    public String getPolicyType() {
        return policyType;
    }

    public void setPolicyType(String policyType) {
        this.policyType = policyType;
    }

    /**
     * fetchPolicyMap writes this value, while the boundary and leak prevention maps take their
     * createdTime from getModifiedTime.
     */
    public Long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public Long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    /**
     * Both the boundary and leak prevention fetch methods use this as createdUserID when isModify
     * is false.
     */
    public Long getCreatedUserID() {
        return createdUserID;
    }

    public void setCreatedUserID(Long createdUserID) {
        this.createdUserID = createdUserID;
    }

    public Long getModifiedUserID() {
        return modifiedUserID;
    }

    public void setModifiedUserID(Long modifiedUserID) {
        this.modifiedUserID = modifiedUserID;
    }

    public Long getResourceID() {
        return resourceID;
    }

    public void setResourceID(Long resourceID) {
        this.resourceID = resourceID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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

    public Boolean getMailNotify() {
        return mailNotify;
    }

    public void setMailNotify(Boolean mailNotify) {
        this.mailNotify = mailNotify;
    }

    public List<Long> getClassificationIDs() {
        return classificationIDs;
    }

    public void setClassificationIDs(List<Long> classificationIDs) {
        this.classificationIDs = classificationIDs;
    }

    public Long getBoundaryID() {
        return boundaryID;
    }

    public void setBoundaryID(Long boundaryID) {
        this.boundaryID = boundaryID;
    }

    public String getEmailClient() {
        return emailClient;
    }

    /**
     * fetchCorpBoundaryMap sends the string "none" on as null.
     */
    public void setEmailClient(String emailClient) {
        this.emailClient = emailClient;
    }

    public List<EmailDomainBean> getEmailDomains() {
        return emailDomains;
    }

    public void setEmailDomains(List<EmailDomainBean> emailDomains) {
        this.emailDomains = emailDomains;
    }

    public List<WebDomainBean> getWebDomains() {
        return webDomains;
    }

    public void setWebDomains(List<WebDomainBean> webDomains) {
        this.webDomains = webDomains;
    }

    public List<Long> getBrowsers() {
        return browsers;
    }

    public void setBrowsers(List<Long> browsers) {
        this.browsers = browsers;
    }

    public List<Long> getProducts() {
        return products;
    }

    public void setProducts(List<Long> products) {
        this.products = products;
    }

    public List<DeviceBean> getDevices() {
        return devices;
    }

    public void setDevices(List<DeviceBean> devices) {
        this.devices = devices;
    }

    public List<NetworkPrinterBean> getNetworkPrinters() {
        return networkPrinters;
    }

    public void setNetworkPrinters(List<NetworkPrinterBean> networkPrinters) {
        this.networkPrinters = networkPrinters;
    }

    /**
     * Null after populateCorpBoundary has read an empty string.
     */
    public String getWatermarkText() {
        return watermarkText;
    }

    public void setWatermarkText(String watermarkText) {
        this.watermarkText = watermarkText;
    }

    public Boolean getWatermarkEnabled() {
        return watermarkEnabled;
    }

    public void setWatermarkEnabled(Boolean watermarkEnabled) {
        this.watermarkEnabled = watermarkEnabled;
    }

    public Long getLeakPreventionID() {
        return leakPreventionID;
    }

    public void setLeakPreventionID(Long leakPreventionID) {
        this.leakPreventionID = leakPreventionID;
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

    /**
     * The combined case is 6 plus emailBJOverride. A 7 set here is also written as 7 by
     * fetchLeakPreventionMap, and populateLeakPrevention reads it back as 6 with the flag set.
     */
    public void setEmailAction(Long emailAction) {
        this.emailAction = emailAction;
    }

    /**
     * Matters only when emailAction is 6; fetchLeakPreventionMap ignores it for any other action.
     */
    public Boolean getEmailBJOverride() {
        return emailBJOverride;
    }

    public void setEmailBJOverride(Boolean emailBJOverride) {
        this.emailBJOverride = emailBJOverride;
    }

    public Long getFileAccessAction() {
        return fileAccessAction;
    }

    public void setFileAccessAction(Long fileAccessAction) {
        this.fileAccessAction = fileAccessAction;
    }

    public Long getFileUploadAction() {
        return fileUploadAction;
    }

    public void setFileUploadAction(Long fileUploadAction) {
        this.fileUploadAction = fileUploadAction;
    }

    /**
     * Matters only when fileUploadAction is 6, where it turns the written value into 7.
     */
    public Boolean getFileUploadBJOverride() {
        return fileUploadBJOverride;
    }

    public void setFileUploadBJOverride(Boolean fileUploadBJOverride) {
        this.fileUploadBJOverride = fileUploadBJOverride;
    }

    public Long getUsbTransferAction() {
        return usbTransferAction;
    }

    public void setUsbTransferAction(Long usbTransferAction) {
        this.usbTransferAction = usbTransferAction;
    }

    /**
     * Matters only when usbTransferAction is 6, where it turns the written value into 7.
     */
    public Boolean getUsbTransferBJOverride() {
        return usbTransferBJOverride;
    }

    public void setUsbTransferBJOverride(Boolean usbTransferBJOverride) {
        this.usbTransferBJOverride = usbTransferBJOverride;
    }

    public Long getPrintAction() {
        return printAction;
    }

    public void setPrintAction(Long printAction) {
        this.printAction = printAction;
    }

    /**
     * Matters only when printAction is 6, where it turns the written value into 7.
     */
    public Boolean getPrintBJOverride() {
        return printBJOverride;
    }

    public void setPrintBJOverride(Boolean printBJOverride) {
        this.printBJOverride = printBJOverride;
    }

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
     * fetchPolicyMap writes a null value here as -1.
     */
    public Integer getCgCategory() {
        return cgCategory;
    }

    public void setCgCategory(Integer cgCategory) {
        this.cgCategory = cgCategory;
    }

}
