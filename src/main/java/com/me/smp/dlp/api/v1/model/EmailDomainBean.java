package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A corporate e-mail domain. In a policy request a null emailDomainID means a new domain, which is
 * created from emailDomainVal.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmailDomainBean {

    /**
     * Boxed, so a request without an ID binds as null, which marks a new domain.
     */
    private Long emailDomainID;
    private String emailDomainVal;

    /**
     * Jackson binds request bodies through this constructor and the setters; the two-argument
     * constructor has no creator annotation.
     */
    public EmailDomainBean() {
    }

    public EmailDomainBean(Long emailDomainID, String emailDomainVal) {
        this.emailDomainID = emailDomainID;
        this.emailDomainVal = emailDomainVal;
    }

    public Long getEmailDomainID() {
        return emailDomainID;
    }

    public void setEmailDomainID(Long emailDomainID) {
        this.emailDomainID = emailDomainID;
    }

    public String getEmailDomainVal() {
        return emailDomainVal;
    }

    public void setEmailDomainVal(String emailDomainVal) {
        this.emailDomainVal = emailDomainVal;
    }
}
