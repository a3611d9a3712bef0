package com.me.smp.dlp.api.v1.model;

/**
 * Sensitive-event count of one action, for the dashboard graph; actionFilter is the action index of
 * the boundary type.
 */
public class SensitiveEventBean {

    private String displayName;
    private Integer count;
    /**
     * Meaningful only together with the boundary type, since it is an index within that type's
     * actions.
     */
    private Integer actionFilter;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getActionFilter() {
        return actionFilter;
    }

    public void setActionFilter(Integer actionFilter) {
        this.actionFilter = actionFilter;
    }
}
