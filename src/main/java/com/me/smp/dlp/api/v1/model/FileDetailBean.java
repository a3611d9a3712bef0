package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An uploaded reference file: its name and location. It is the response of the reference file upload
 * and is nested in the keyword and fingerprint sub-rule beans, so it is not wrapped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileDetailBean {

    private String fileName;
    /**
     * Only fileLocation is handed on by the keyword and fingerprint sub-rule fetchMap methods;
     * fileName is not.
     */
    private String fileLocation;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileLocation() {
        return fileLocation;
    }

    public void setFileLocation(String fileLocation) {
        this.fileLocation = fileLocation;
    }
}
