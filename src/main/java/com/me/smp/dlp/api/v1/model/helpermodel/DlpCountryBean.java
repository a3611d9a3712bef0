/*
 * Mutable ID-name pair filled through the setters. Its getters give the JSON names countryId and
 * countryName, and countryId has the same Long type as countryId in DataRuleDetailBean.
 */
package com.me.smp.dlp.api.v1.model.helpermodel;

/**
 * A country of the predefined rules, listed under "countries".
 */
public class DlpCountryBean {

    private Long countryId;
    private String countryName;

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }
}
