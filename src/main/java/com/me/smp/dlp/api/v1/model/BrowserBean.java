package com.me.smp.dlp.api.v1.model;

/**
 * One managed browser with its vendor, listed under "browsers" by GET dlp/corpboundary/browsers.
 * Response only.
 */
public class BrowserBean {

    private Long browserID;
    private String browserName;
    private String vendorName;

    /**
     * There are no setters, so the fields are set only here and an instance never changes after
     * construction.
     */
    public BrowserBean(Long browserID, String browserName, String vendorName) {
        this.browserID = browserID;
        this.browserName = browserName;
        this.vendorName = vendorName;
    }

    public Long getBrowserID() {
        return browserID;
    }

    public String getBrowserName() {
        return browserName;
    }

    public String getVendorName() {
        return vendorName;
    }
}
