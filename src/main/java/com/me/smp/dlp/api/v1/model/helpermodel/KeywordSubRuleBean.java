package com.me.smp.dlp.api.v1.model.helpermodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.me.smp.dlp.api.v1.model.FileDetailBean;
import com.me.smp.dlp.core.constants.DataClassificationConstants;

import java.util.HashMap;

/**
 * The keyword sub-rule of a data rule: the keyword file and whether matching is case sensitive.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeywordSubRuleBean {

    /**
     * Boxed, so a request without the flag leaves it null rather than false, and fetchMap passes
     * that null on unchanged.
     */
    private Boolean caseSensitive;
    private FileDetailBean fileDetailBean;

    /**
     * "caseSensitive" and "fileLocation" (the file detail's location, null without a file
     * detail), as the custom sub-rule CRUD reads them; null values are kept as null entries.
     */
    public HashMap<String, Object> fetchMap() {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put(DataClassificationConstants.CASE_SENSITIVE, this.caseSensitive);
        // Both keys are always present, even with null values, so a reader cannot use containsKey
        // to tell what was sent.
        hashMap.put(DataClassificationConstants.FILE_LOCATION, this.fileDetailBean != null ? this.fileDetailBean.getFileLocation() : null);
        return hashMap;
    }

    public Boolean getCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(Boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public FileDetailBean getFileDetailBean() {
        return fileDetailBean;
    }

    public void setFileDetailBean(FileDetailBean fileDetailBean) {
        this.fileDetailBean = fileDetailBean;
    }
}
