/*
 * Response bean for one predefined data category, filled through its setters. It holds the
 * category's ID, name and description and the ID of its data class.
 */
package com.me.smp.dlp.api.v1.model;

/**
 * A predefined data category with its data class, listed under "dataCategories".
 */
public class DataCategoryBean {

    private Long dataCategoryId;
    private String dataCategoryName;
    private String description;
    /**
     * Only the class ID is kept, not a data class object; it is boxed, so it reads as null when
     * not set.
     */
    private Long dataClassId;

    public Long getDataCategoryId() {
        return dataCategoryId;
    }

    public void setDataCategoryId(Long dataCategoryId) {
        this.dataCategoryId = dataCategoryId;
    }

    public String getDataCategoryName() {
        return dataCategoryName;
    }

    public void setDataCategoryName(String dataCategoryName) {
        this.dataCategoryName = dataCategoryName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getDataClassId() {
        return dataClassId;
    }

    public void setDataClassId(Long dataClassId) {
        this.dataClassId = dataClassId;
    }
}
