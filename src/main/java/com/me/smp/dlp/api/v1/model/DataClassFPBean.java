/*
 * Holds both sides of rule tuning for one rule in one mutable bean. A response carries the
 * self-approved and pending resources and the rule info. A request carries the resource, the
 * action and the two change flags. Nothing here ties the two sides together or validates them.
 */
package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.me.smp.dlp.api.v1.model.helpermodel.DataClassResourceBean;
import com.me.smp.dlp.api.v1.model.helpermodel.FalsePositiveRuleInfoBean;

import java.util.List;

/**
 * Rule tuning detail of one data rule (or context source) for a custom group. Jackson reads and
 * writes it wrapped as {"dataClassificationFPDetail": {...}}. The flags are primitive booleans, so
 * Jackson finds them through their is-getters.
 */
@JsonTypeName("dataClassificationFPDetail")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataClassFPBean {

    /**
     * Two lists of the same bean type, kept apart by approval state; the setters store the given
     * list reference, not a copy.
     */
    private List<DataClassResourceBean> selfApproved;
    private List<DataClassResourceBean> pendingApproval;
    private FalsePositiveRuleInfoBean ruleInfo;
    /**
     * Jackson derives the JSON key resourceID from the getter, which differs in case from
     * resourceId in CorpBoundaryFPForTypeBean.
     */
    private Long resourceID;
    /**
     * A Long object, null when a request leaves it out, so it must be checked before unboxing.
     */
    private Long actionType;
    /**
     * Primitive booleans start as false, so a request that omits a flag reads as not modified.
     */
    private boolean occurrenceModified;
    private boolean subRuleModified;

    public List<DataClassResourceBean> getSelfApproved() {
        return selfApproved;
    }

    public void setSelfApproved(List<DataClassResourceBean> selfApproved) {
        this.selfApproved = selfApproved;
    }

    public List<DataClassResourceBean> getPendingApproval() {
        return pendingApproval;
    }

    public void setPendingApproval(List<DataClassResourceBean> pendingApproval) {
        this.pendingApproval = pendingApproval;
    }

    public FalsePositiveRuleInfoBean getRuleInfo() {
        return ruleInfo;
    }

    public void setRuleInfo(FalsePositiveRuleInfoBean ruleInfo) {
        this.ruleInfo = ruleInfo;
    }

    public Long getResourceID() {
        return resourceID;
    }

    public void setResourceID(Long resourceID) {
        this.resourceID = resourceID;
    }

    public Long getActionType() {
        return actionType;
    }

    public void setActionType(Long actionType) {
        this.actionType = actionType;
    }

    public boolean isOccurrenceModified() {
        return occurrenceModified;
    }

    public void setOccurrenceModified(boolean occurrenceModified) {
        this.occurrenceModified = occurrenceModified;
    }

    public boolean isSubRuleModified() {
        return subRuleModified;
    }

    public void setSubRuleModified(boolean subRuleModified) {
        this.subRuleModified = subRuleModified;
    }
}
