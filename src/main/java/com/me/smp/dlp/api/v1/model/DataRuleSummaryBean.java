/*
 * Holds the summary of one data rule for the API: its name, ID, type, owning customer,
 * description, occurrence count and sub-rule type, plus regex, keyword and fingerprint sub-rule
 * beans and an extension list. Values move in and out through plain getters and setters. fetchMap
 * copies a fixed subset of them into a map.
 */
package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.me.smp.dlp.api.v1.model.helpermodel.FingerprintSubRuleBean;
import com.me.smp.dlp.api.v1.model.helpermodel.KeywordSubRuleBean;
import com.me.smp.dlp.api.v1.model.helpermodel.RegexSubRuleBean;

import java.util.HashMap;
import java.util.List;

/**
 * Serialized inside an outer object keyed "dataRuleDetail". There is no ignoreUnknown setting
 * here, so the mapper's own configuration decides what happens to unknown JSON properties.
 */
@JsonTypeName("dataRuleDetail")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class DataRuleSummaryBean {
	
	private String dataRuleName;
	/**
	 * ID, type and customer are primitives, so they read 0 until set and can never be null, unlike
	 * the boxed fields below.
	 */
	private long dataRuleId;
	private int dataRuleType;
	private long customerId;
	private String dataRuleDescription;
	private Long noOfOccurrence;
	private Integer subRuleTypeId;
	/**
	 * The three sub-rule beans are independent fields, and nothing in this class ties which of
	 * them is filled to subRuleTypeId.
	 */
	private RegexSubRuleBean regexSubRuleBean;
	private KeywordSubRuleBean keywordSubRuleBean;
	private FingerprintSubRuleBean fingerprintSubRuleBean;
	private List<String> extensionList;
	
	/**
	 * Copies only the name, description, occurrence count and sub-rule type into a new map. Unset
	 * fields go in as null values. The ID, type, customer, sub-rule beans and extensions are left
	 * out.
	 */
	public HashMap<String, Object> fetchMap() {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("dataRuleName", this.dataRuleName);
		hashMap.put("dataRuleDescription", this.dataRuleDescription);
		hashMap.put("noOfOccurrence", this.noOfOccurrence);
		hashMap.put("subRuleTypeId", this.subRuleTypeId);
		return hashMap;
	}
	
	public String getDataRuleName() {
		return dataRuleName;
	}
	public void setDataRuleName(String dataRuleName) {
		this.dataRuleName = dataRuleName;
	}
	public long getDataRuleId() {
		return dataRuleId;
	}
	public void setDataRuleId(long dataRuleId) {
		this.dataRuleId = dataRuleId;
	}
	public int getDataRuleType() {
		return dataRuleType;
	}
	public void setDataRuleType(int dataRuleType) {
		this.dataRuleType = dataRuleType;
	}

	public long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	public String getDataRuleDescription() {
		return dataRuleDescription;
	}

	public void setDataRuleDescription(String dataRuleDescription) {
		this.dataRuleDescription = dataRuleDescription;
	}

	public RegexSubRuleBean getRegexSubRuleBean() {
		return regexSubRuleBean;
	}

	public void setRegexSubRuleBean(RegexSubRuleBean regexSubRuleBean) {
		this.regexSubRuleBean = regexSubRuleBean;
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

	/**
	 * Stores the caller's list itself, so later changes to that list show through the getter.
	 */
	public void setExtensionList(List<String> extensionList) {
		this.extensionList = extensionList;
	}
	
	
}
