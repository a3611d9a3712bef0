package com.me.smp.dlp.api.v1.model;

import java.util.List;

/**
 * A group of rule false positives, "contentBased" or "contextBased", listed under "rules".
 */
public class FalsePositiveRuleWrapperBean {

    private String name;
    /**
     * No default list is assigned, so ruleDetails is null until set; readers must allow for null.
     */
    private List<FalsePositiveRuleBean> ruleDetails;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<FalsePositiveRuleBean> getRuleDetails() {
        return ruleDetails;
    }

    public void setRuleDetails(List<FalsePositiveRuleBean> ruleDetails) {
        this.ruleDetails = ruleDetails;
    }
}
