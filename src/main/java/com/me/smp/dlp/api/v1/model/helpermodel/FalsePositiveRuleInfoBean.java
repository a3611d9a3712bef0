package com.me.smp.dlp.api.v1.model.helpermodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.me.smp.common.api.v1.model.CustomGroupBean;
import com.me.smp.dlp.api.v1.model.CustomRuleSummaryBean;

import java.util.List;

/**
 * The rule part of a rule tuning detail: the rule with its sub-rules (as in CustomRuleSummaryBean),
 * the data groups of the custom group that use it, and the custom groups of those data groups.
 * dataRuleId stays null for a context source.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FalsePositiveRuleInfoBean extends CustomRuleSummaryBean {

    /**
     * Both lists are null until set, and an unset list differs from an empty one.
     */
    private List<DataGroupDetailBean> dataGroups;
    /**
     * These properties sit in the same JSON object as the inherited rule properties, so their
     * names must not clash with CustomRuleSummaryBean's.
     */
    private List<CustomGroupBean> customGroups;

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
