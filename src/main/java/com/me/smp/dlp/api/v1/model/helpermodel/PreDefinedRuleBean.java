package com.me.smp.dlp.api.v1.model.helpermodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A predefined rule of a data group with its occurrence count; in a request a null count means the
 * rule's default.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PreDefinedRuleBean {

    private Long dataRuleId;
    /**
     * Boxed so an omitted count stays null, the marker for the rule's default; a primitive would
     * turn it into 0.
     */
    private Long noOfOccurrence;

    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    public Long getNoOfOccurrence() {
        return noOfOccurrence;
    }

    public void setNoOfOccurrence(Long noOfOccurrence) {
        this.noOfOccurrence = noOfOccurrence;
    }
}
