/*
 * Mutable holder for one predefined rule, filled through the setters; the getters supply its
 * property names. Every field is boxed, so any value that is never set appears as null.
 */
package com.me.smp.dlp.api.v1.model.helpermodel;

/**
 * A predefined data rule with its country, category and class, listed under "dataRules".
 */
public class DataRuleDetailBean {

    private Long ruleId;
    private String ruleName;
    /**
     * subRuleTypeId is an Integer, while the other IDs are Long.
     */
    private Integer subRuleTypeId;
    /**
     * countryId and dataClassId have the same names and Long type as the IDs in DlpCountryBean and
     * DataClassBean.
     */
    private Long countryId;
    private Long dataCategoryId;
    private Long dataClassId;
    /**
     * noOfOccurrence has the same name and type as in PreDefinedRuleBean.
     */
    private Long noOfOccurrence;

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public Integer getSubRuleTypeId() {
        return subRuleTypeId;
    }

    public void setSubRuleTypeId(Integer subRuleTypeId) {
        this.subRuleTypeId = subRuleTypeId;
    }

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public Long getDataCategoryId() {
        return dataCategoryId;
    }

    public void setDataCategoryId(Long dataCategoryId) {
        this.dataCategoryId = dataCategoryId;
    }

    public Long getDataClassId() {
        return dataClassId;
    }

    public void setDataClassId(Long dataClassId) {
        this.dataClassId = dataClassId;
    }

    public Long getNoOfOccurrence() {
        return noOfOccurrence;
    }

    public void setNoOfOccurrence(Long noOfOccurrence) {
        this.noOfOccurrence = noOfOccurrence;
    }
}
