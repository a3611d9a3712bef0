/*
 * Mutable holder filled through the setters and read through the getters. Each instance pairs a
 * display label with a justification filter value and its override count.
 */
package com.me.smp.dlp.api.v1.model;

/**
 * Business-override count of one justification, for the dashboard graph.
 */
public class OverrideAduitBean {

    private String displayName;
    private Long justificationFilter;
    /**
     * The count is boxed, so an unset count stays null rather than 0.
     */
    private Integer count;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Long getJustificationFilter() {
        return justificationFilter;
    }

    public void setJustificationFilter(Long justificationFilter) {
        this.justificationFilter = justificationFilter;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
