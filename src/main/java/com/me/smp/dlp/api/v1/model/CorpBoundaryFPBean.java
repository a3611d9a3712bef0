/*
 * Holds the false-positive count of one boundary type as a mutable bean filled through its
 * setters; every field is a boxed type, so a value never set reads as null.
 */
package com.me.smp.dlp.api.v1.model;

/**
 * False-positive count of one boundary type, listed under "boundaryTypes".
 */
public class CorpBoundaryFPBean {

    private Long boundaryTypeID;
    private String boundaryTypeName;
    /**
     * Integer rather than int, so a count that was never set stays null and is not reported as 0.
     */
    private Integer falsePositiveCount;

    public Long getBoundaryTypeID() {
        return boundaryTypeID;
    }

    public void setBoundaryTypeID(Long boundaryTypeID) {
        this.boundaryTypeID = boundaryTypeID;
    }

    public String getBoundaryTypeName() {
        return boundaryTypeName;
    }

    public void setBoundaryTypeName(String boundaryTypeName) {
        this.boundaryTypeName = boundaryTypeName;
    }

    public Integer getFalsePositiveCount() {
        return falsePositiveCount;
    }

    public void setFalsePositiveCount(Integer falsePositiveCount) {
        this.falsePositiveCount = falsePositiveCount;
    }
}
