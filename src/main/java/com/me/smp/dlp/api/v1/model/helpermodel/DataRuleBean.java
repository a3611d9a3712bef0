package com.me.smp.dlp.api.v1.model.helpermodel;

/**
 * A rule ID and name, for the policy summaries.
 */
public class DataRuleBean {

    /**
     * The getters make the JSON keys "ruleId" and "ruleName"; other beans spell it "ruleID".
     */
    private Long ruleId;
    private String ruleName;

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
}
