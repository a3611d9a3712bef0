package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A corporate network printer. In a policy request a null printerID means a new printer, which is
 * created from printerName.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetworkPrinterBean {

    /**
     * Boxed, so a request without an ID binds as null, which marks a new printer.
     */
    private Long printerID;
    private String printerName;

    /**
     * Jackson binds request bodies through this constructor and the setters.
     */
    public NetworkPrinterBean() {
    }

    public NetworkPrinterBean(Long printerID, String printerName) {
        this.printerID = printerID;
        this.printerName = printerName;
    }

    public Long getPrinterID() {
        return printerID;
    }

    public void setPrinterID(Long printerID) {
        this.printerID = printerID;
    }

    public String getPrinterName() {
        return printerName;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }
}
