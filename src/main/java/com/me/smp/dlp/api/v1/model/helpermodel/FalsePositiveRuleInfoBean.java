package com.me.smp.dlp.api.v1.model.helpermodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.me.smp.common.api.v1.model.CustomGroupBean;

import java.util.List;

/**
 * The rule part of a rule tuning detail: the rule with its sub-rules, the data groups of the custom
 * group that use it, and the custom groups of those data groups. dataRuleId is a Long object and stays
 * null for a context source.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FalsePositiveRuleInfoBean {

    private Long dataRuleId;
    private String dataRuleName;
    private Long noOfOccurrence;
    private Integer subRuleTypeId;
    private RegexSubRuleBean regexSubRuleBean;
    private KeywordSubRuleBean keywordSubRuleBean;
    private FingerprintSubRuleBean fingerprintSubRuleBean;
    private List<String> extensionList;
    private List<DataGroupDetailBean> dataGroups;
    private List<CustomGroupBean> customGroups;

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

    public List<DataGroupDetailBean> getDataGroups() {
        return dataGroups;
    }

    public void setDataGroups(List<DataGroupDetailBean> dataGroups) {
        this.dataGroups = dataGroups;
    }

    public List<CustomGroupBean> getCustomGroups() {
        return customGroups;
    }

    public void setCustomGroups(List<CustomGroupBean> customGroups) {
        this.customGroups = customGroups;
    }
}
