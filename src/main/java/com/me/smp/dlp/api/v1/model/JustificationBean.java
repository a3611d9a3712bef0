package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.HashMap;

/**
 * A business-justification message. Jackson reads and writes the PUT body of
 * dlp/settings/justification-settings wrapped as {"justificationSettings": {...}}. updateType 0
 * replaces the text, 1 sets isActive (1 active, 0 inactive). The agent's global settings JSON lists
 * active justifications through org.json bean reflection, so the getter names are its keys there.
 */
@JsonTypeName("justificationSettings")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
@JsonIgnoreProperties(ignoreUnknown = true)
public class JustificationBean {

    private Long justificationID;
    private String justificationVal;
    /**
     * Integer 1 or 0 rather than a boolean, so the flag keeps its stored form and null means not
     * given.
     */
    private Integer isActive;
    private Integer updateType;

    public JustificationBean() {
    }

    /**
     * isActive and updateType stay null here.
     */
    public JustificationBean(Long justificationID, String justificationVal) {
        this.justificationID = justificationID;
        this.justificationVal = justificationVal;
    }

    /**
     * The keys DlpSettingsUtil reads for add, delete and active-status updates. Null fields go in
     * as null entries.
     */
    public HashMap<String, Object> fetchMap() {
        // updateType is left out of the map; only the three keys below are passed on.
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("justificationID", this.justificationID);
        hashMap.put("justificationVal", this.justificationVal);
        hashMap.put("isActive", this.isActive);
        return hashMap;
    }

    public Long getJustificationID() {
        return justificationID;
    }

    public void setJustificationID(Long justificationID) {
        this.justificationID = justificationID;
    }

    public String getJustificationVal() {
        return justificationVal;
    }

    public void setJustificationVal(String justificationVal) {
        this.justificationVal = justificationVal;
    }

    /**
     * Renaming a getter renames its key in the agent's settings JSON; getUpdateType is a getter
     * too, so updateType appears there when set.
     */
    public Integer getIsActive() {
        return isActive;
    }

    public void setIsActive(Integer isActive) {
        this.isActive = isActive;
    }

    public Integer getUpdateType() {
        return updateType;
    }

    public void setUpdateType(Integer updateType) {
        this.updateType = updateType;
    }
}
