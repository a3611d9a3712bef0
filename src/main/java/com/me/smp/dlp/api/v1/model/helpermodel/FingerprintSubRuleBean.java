package com.me.smp.dlp.api.v1.model.helpermodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.me.smp.dlp.api.v1.model.FileDetailBean;
import com.me.smp.dlp.core.constants.DataClassificationConstants;

import java.util.HashMap;

/**
 * The fingerprint sub-rule of a data rule: its reference document.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FingerprintSubRuleBean {

    /**
     * Jackson binds the nested object under "fileDetailBean", the getter's property name,
     * unwrapped.
     */
    private FileDetailBean fileDetailBean;

    /**
     * "fileLocation" (the file detail's location, null without a file detail), as the custom
     * sub-rule CRUD reads it.
     */
    public HashMap<String, Object> fetchMap() {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        // Only the location goes into the map; the file name is not passed to the sub-rule CRUD.
        hashMap.put(DataClassificationConstants.FILE_LOCATION, this.fileDetailBean != null ? this.fileDetailBean.getFileLocation() : null);
        return hashMap;
    }

    public FileDetailBean getFileDetailBean() {
        return fileDetailBean;
    }

    public void setFileDetailBean(FileDetailBean fileDetailBean) {
        this.fileDetailBean = fileDetailBean;
    }
}
