package com.me.smp.dlp.api.v1.model.helpermodel;

/**
 * A data class, listed under "dataClasses"; ID 0 is the synthetic "All" entry.
 */
public class DataClassBean {

    /**
     * Keep 0 free of any real data class, since it marks the synthetic "All" entry.
     */
    private Long dataClassId;
    private String dataClassName;

    public Long getDataClassId() {
        return dataClassId;
    }

    public void setDataClassId(Long dataClassId) {
        this.dataClassId = dataClassId;
    }

    public String getDataClassName() {
        return dataClassName;
    }

    public void setDataClassName(String dataClassName) {
        this.dataClassName = dataClassName;
    }
}
