/*
 * Carries the customer's consent settings into and out of the REST layer as a mutable bean with
 * getters and setters only. Values are stored as given, with no check that a consent is 0 or 1.
 */
package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Consent settings of the customer. Jackson reads and writes it wrapped as {"consentSettings":
 * {...}}. The consents are 1 (given) or 0; archiveConsent and archivePath mirror the audit archive
 * setting.
 */
@JsonTypeName("consentSettings")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DCconsentSettingBean {

    /**
     * Integer objects rather than int, so a consent left out of a request stays null and can be
     * told apart from an explicit 0.
     */
    private Integer installBrowserExt;
    private Integer emailAuditConsent;
    private Integer archiveConsent;
    /**
     * Stored exactly as received; this class checks neither the format of the path nor whether it
     * exists.
     */
    private String archivePath;

    public Integer getInstallBrowserExt() {
        return installBrowserExt;
    }

    public void setInstallBrowserExt(Integer installBrowserExt) {
        this.installBrowserExt = installBrowserExt;
    }

    public Integer getEmailAuditConsent() {
        return emailAuditConsent;
    }

    public void setEmailAuditConsent(Integer emailAuditConsent) {
        this.emailAuditConsent = emailAuditConsent;
    }

    public Integer getArchiveConsent() {
        return archiveConsent;
    }

    public void setArchiveConsent(Integer archiveConsent) {
        this.archiveConsent = archiveConsent;
    }

    public String getArchivePath() {
        return archivePath;
    }

    public void setArchivePath(String archivePath) {
        this.archivePath = archivePath;
    }
}
