package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A corporate web domain. In a policy request a null webDomainID means a new domain, which is created
 * from webdomainVal (lower-case "d", so the JSON property is "webdomainVal").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WebDomainBean {

    private Long webDomainID;
    /**
     * The getter and setter names fix the JSON property as "webdomainVal"; renaming the field
     * alone changes nothing, so keep them paired.
     */
    private String webdomainVal;

    public WebDomainBean() {
    }

    public WebDomainBean(Long webDomainID, String webdomainVal) {
        this.webDomainID = webDomainID;
        this.webdomainVal = webdomainVal;
    }

    public Long getWebDomainID() {
        return webDomainID;
    }

    public void setWebDomainID(Long webDomainID) {
        this.webDomainID = webDomainID;
    }

    public String getWebdomainVal() {
        return webdomainVal;
    }

    public void setWebdomainVal(String webdomainVal) {
        this.webdomainVal = webdomainVal;
    }
}
