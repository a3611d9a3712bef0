/*
 * Mutable holder for one rule's false-positive count, filled through the setters and written
 * through the getters. Every boxed field stays null when it is never set.
 */
package com.me.smp.dlp.api.v1.model;

/**
 * False-positive count of one rule. Context-based entries have only a name and a count.
 */
public class FalsePositiveRuleBean {

    private Long ruleID;
    private String name;
    private Integer falsePositiveCount;
    /**
     * customRule is a primitive, so an entry that never sets it reports false rather than null.
     * The is-prefixed getter still gives the JSON property customRule.
     */
    private boolean customRule;
    private Integer subRuleType;

    public Long getRuleID() {
        return ruleID;
    }

    public void setRuleID(Long ruleID) {
        this.ruleID = ruleID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getFalsePositiveCount() {
        return falsePositiveCount;
    }

    public void setFalsePositiveCount(Integer falsePositiveCount) {
        this.falsePositiveCount = falsePositiveCount;
    }

    public boolean isCustomRule() {
        return customRule;
    }

    public void setCustomRule(boolean customRule) {
        this.customRule = customRule;
    }

    public Integer getSubRuleType() {
        return subRuleType;
    }

    public void setSubRuleType(Integer subRuleType) {
        this.subRuleType = subRuleType;
    }
}
