package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.me.smp.dlp.api.v1.model.helpermodel.PreDefinedRuleBean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A data group with its rules. Jackson reads and writes the data-group-details bodies wrapped as
 * {"dataGroupDetail": {...}}; unknown properties are dropped. dataRuleDetails holds the predefined
 * rules (with a requested occurrence count, null for the rule's default) and dataRuleSummaryBeanList
 * the custom rules (a null dataRuleId is a new rule). The service unboxes the times and user IDs into
 * long parameters, so they must be set before a create or update.
 */
@JsonTypeName("dataGroupDetail")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataGroupBean {

    private Long dataGroupId;
    private String dataGroupName;
    private String dataGroupDescription;
    private Long labelId;
    private Long customerId;
    private Long creationTime;
    private Long createdUserId;
    private String createdUser;
    private Long lastModifiedTime;
    private Long lastModifiedUserId;
    private String lastModifiedUser;
    /**
     * Both rule lists stay null when a body leaves them out.
     */
    private ArrayList<PreDefinedRuleBean> dataRuleDetails;
    private ArrayList<CustomRuleSummaryBean> dataRuleSummaryBeanList;

    /**
     * Maps each predefined rule ID of dataRuleDetails to its requested occurrence count, which
     * may be null. Returns an empty map, never null, when there are no predefined rules; a later
     * entry for the same rule ID replaces an earlier one.
     */
    public HashMap<Long, Long> fetchPredefinedRulesMap() {
        HashMap<Long, Long> predefinedRulesMap = new HashMap<Long, Long>();
        // A null element in dataRuleDetails throws NullPointerException at getDataRuleId.
        if (this.dataRuleDetails != null) {
            for (PreDefinedRuleBean preDefinedRuleBean : this.dataRuleDetails) {
                // Example: rules (5, null), (7, 2), (5, 3) give {5=3, 7=2}. A null rule ID becomes
                // the map's null key.
                predefinedRulesMap.put(preDefinedRuleBean.getDataRuleId(), preDefinedRuleBean.getNoOfOccurrence());
            }
        }
        // The map is new on each call, so changing it does not change dataRuleDetails.
        return predefinedRulesMap;
    }

    public Long getDataGroupId() {
        return dataGroupId;
    }

    public void setDataGroupId(Long dataGroupId) {
        this.dataGroupId = dataGroupId;
    }

    public String getDataGroupName() {
        return dataGroupName;
    }

    public void setDataGroupName(String dataGroupName) {
        this.dataGroupName = dataGroupName;
    }

    public String getDataGroupDescription() {
        return dataGroupDescription;
    }

    public void setDataGroupDescription(String dataGroupDescription) {
        this.dataGroupDescription = dataGroupDescription;
    }

    public Long getLabelId() {
        return labelId;
    }

    public void setLabelId(Long labelId) {
        this.labelId = labelId;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public Long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Long creationTime) {
        this.creationTime = creationTime;
    }

    public Long getCreatedUserId() {
        return createdUserId;
    }

    public void setCreatedUserId(Long createdUserId) {
        this.createdUserId = createdUserId;
    }

    public String getCreatedUser() {
        return createdUser;
    }

    public void setCreatedUser(String createdUser) {
        this.createdUser = createdUser;
    }

    public Long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(Long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public Long getLastModifiedUserId() {
        return lastModifiedUserId;
    }

    public void setLastModifiedUserId(Long lastModifiedUserId) {
        this.lastModifiedUserId = lastModifiedUserId;
    }

    public String getLastModifiedUser() {
        return lastModifiedUser;
    }

    public void setLastModifiedUser(String lastModifiedUser) {
        this.lastModifiedUser = lastModifiedUser;
    }

    public ArrayList<PreDefinedRuleBean> getDataRuleDetails() {
        return dataRuleDetails;
    }

    public void setDataRuleDetails(ArrayList<PreDefinedRuleBean> dataRuleDetails) {
        this.dataRuleDetails = dataRuleDetails;
    }

    public ArrayList<CustomRuleSummaryBean> getDataRuleSummaryBeanList() {
        return dataRuleSummaryBeanList;
    }

    public void setDataRuleSummaryBeanList(ArrayList<CustomRuleSummaryBean> dataRuleSummaryBeanList) {
        this.dataRuleSummaryBeanList = dataRuleSummaryBeanList;
    }
}
