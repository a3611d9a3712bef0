package com.me.smp.dlp.api.v1.model.helpermodel;

import java.util.List;

/**
 * A data category with the rules of a policy in it, for the policy summaries.
 */
public class CategorySummaryResBean {

    private String categoryName;
    /**
     * Holds only the rules of the summarised policy; null until set, as no empty list is assigned.
     */
    private List<DataRuleBean> ruleList;

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public List<DataRuleBean> getRuleList() {
        return ruleList;
    }

    public void setRuleList(List<DataRuleBean> ruleList) {
        this.ruleList = ruleList;
    }
}
