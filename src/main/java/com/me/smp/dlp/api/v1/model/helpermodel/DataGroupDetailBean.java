package com.me.smp.dlp.api.v1.model.helpermodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A data group ID and name, listed under "dataGroups" and nested in the rule tuning detail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataGroupDetailBean {

    /**
     * Used both in the "dataGroups" list and inside the rule tuning detail, so renaming a getter
     * changes both JSON shapes.
     */
    private Long dataGroupId;
    private String dataGroupName;

    public Long getDataGroupId() {
        return dataGroupId;
    }

    public void setDataGroupId(Long dataGroupId) {
        this.dataGroupId = dataGroupId;
    }

    public String getDataGroupName() {
        return dataGroupName;
    }

    public void setDataGroupName(String dataGroupName) {
        this.dataGroupName = dataGroupName;
    }
}
