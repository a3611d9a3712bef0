package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.me.smp.dlp.api.v1.model.helpermodel.FingerprintSubRuleBean;
import com.me.smp.dlp.api.v1.model.helpermodel.KeywordSubRuleBean;
import com.me.smp.dlp.api.v1.model.helpermodel.RegexSubRuleBean;

import java.util.HashMap;
import java.util.List;

/**
 * A custom data rule inside a data group. Unlike DataRuleSummaryBean its ID is a Long object, so a
 * null dataRuleId marks a rule to be created. Only the sub-rule bean (or extension list) that matches
 * subRuleTypeId is used.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomRuleSummaryBean {

    private Long dataRuleId;
    private String dataRuleName;
    private String dataRuleDescription;
    private Long noOfOccurrence;
    private Integer subRuleTypeId;
    private RegexSubRuleBean regexSubRuleBean;
    private KeywordSubRuleBean keywordSubRuleBean;
    private FingerprintSubRuleBean fingerprintSubRuleBean;
    private List<String> extensionList;

    /**
     * Jackson needs this to read a request body, since the other constructor takes a bean.
     */
    public CustomRuleSummaryBean() {
    }

    /**
     * Copies the rule fields, the sub-rule beans (the same instances) and the extension list of a
     * stored rule; its rule type and customer are not kept.
     */
    public CustomRuleSummaryBean(DataRuleSummaryBean dataRuleSummaryBean) {
        // A null argument throws NullPointerException here. The stored rule's ID is boxed, so a
        // copy never has a null dataRuleId and never counts as a new rule.
        this.dataRuleId = dataRuleSummaryBean.getDataRuleId();
        this.dataRuleName = dataRuleSummaryBean.getDataRuleName();
        this.dataRuleDescription = dataRuleSummaryBean.getDataRuleDescription();
        this.noOfOccurrence = dataRuleSummaryBean.getNoOfOccurrence();
        this.subRuleTypeId = dataRuleSummaryBean.getSubRuleTypeId();
        this.regexSubRuleBean = dataRuleSummaryBean.getRegexSubRuleBean();
        this.keywordSubRuleBean = dataRuleSummaryBean.getKeywordSubRuleBean();
        this.fingerprintSubRuleBean = dataRuleSummaryBean.getFingerprintSubRuleBean();
        this.extensionList = dataRuleSummaryBean.getExtensionList();
    }

    /**
     * The same four keys as DataRuleSummaryBean.fetchMap, so the two maps can be compared entry by
     * entry; unset values go in as null entries.
     */
    public HashMap<String, Object> fetchMap() {
        // The ID, the sub-rule beans and the extension list are left out, so comparing two maps
        // shows changes only in these four fields. Example: {dataRuleName=R1,
        // dataRuleDescription=null, noOfOccurrence=3, subRuleTypeId=1}.
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("dataRuleName", this.dataRuleName);
        hashMap.put("dataRuleDescription", this.dataRuleDescription);
        hashMap.put("noOfOccurrence", this.noOfOccurrence);
        hashMap.put("subRuleTypeId", this.subRuleTypeId);
        return hashMap;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    public String getDataRuleName() {
        return dataRuleName;
    }

    public void setDataRuleName(String dataRuleName) {
        this.dataRuleName = dataRuleName;
    }

    public String getDataRuleDescription() {
        return dataRuleDescription;
    }

    public void setDataRuleDescription(String dataRuleDescription) {
        this.dataRuleDescription = dataRuleDescription;
    }

    public Long getNoOfOccurrence() {
        return noOfOccurrence;
    }

    public void setNoOfOccurrence(Long noOfOccurrence) {
        this.noOfOccurrence = noOfOccurrence;
    }

    public Integer getSubRuleTypeId() {
        return subRuleTypeId;
    }

    public void setSubRuleTypeId(Integer subRuleTypeId) {
        this.subRuleTypeId = subRuleTypeId;
    }

    public RegexSubRuleBean getRegexSubRuleBean() {
        return regexSubRuleBean;
    }

    public void setRegexSubRuleBean(RegexSubRuleBean regexSubRuleBean) {
        this.regexSubRuleBean = regexSubRuleBean;
    }

    public KeywordSubRuleBean getKeywordSubRuleBean() {
        return keywordSubRuleBean;
    }

    public void setKeywordSubRuleBean(KeywordSubRuleBean keywordSubRuleBean) {
        this.keywordSubRuleBean = keywordSubRuleBean;
    }

    public FingerprintSubRuleBean getFingerprintSubRuleBean() {
        return fingerprintSubRuleBean;
    }

    public void setFingerprintSubRuleBean(FingerprintSubRuleBean fingerprintSubRuleBean) {
        this.fingerprintSubRuleBean = fingerprintSubRuleBean;
    }

    public List<String> getExtensionList() {
        return extensionList;
    }

    public void setExtensionList(List<String> extensionList) {
        this.extensionList = extensionList;
    }
}
