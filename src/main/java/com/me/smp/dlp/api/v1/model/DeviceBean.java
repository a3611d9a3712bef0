package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A device instance of a corporate boundary, read from the DCM device tables. In a policy request a
 * null deviceInstanceID means a new device, which is created from its instance paths and type. The
 * type ID is a Long object: callers compare it with equals, == against Long constants and contains.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceBean {

    private Long deviceInstanceID;
    private String deviceInstancePath;
    private String parentDeviceInstance;
    /**
     * A null type ID throws NullPointerException wherever it is unboxed, for instance when
     * compared with == against a primitive long.
     */
    private Long deviceTypeID;

    /**
     * Jackson needs this to read a device from a policy request, since the other constructor takes
     * arguments.
     */
    public DeviceBean() {
    }

    public DeviceBean(Long deviceInstanceID, String deviceInstancePath, String parentDeviceInstance, Long deviceTypeID) {
        this.deviceInstanceID = deviceInstanceID;
        this.deviceInstancePath = deviceInstancePath;
        this.parentDeviceInstance = parentDeviceInstance;
        this.deviceTypeID = deviceTypeID;
    }

    public Long getDeviceInstanceID() {
        return deviceInstanceID;
    }

    public void setDeviceInstanceID(Long deviceInstanceID) {
        this.deviceInstanceID = deviceInstanceID;
    }

    public String getDeviceInstancePath() {
        return deviceInstancePath;
    }

    public void setDeviceInstancePath(String deviceInstancePath) {
        this.deviceInstancePath = deviceInstancePath;
    }

    public String getParentDeviceInstance() {
        return parentDeviceInstance;
    }

    public void setParentDeviceInstance(String parentDeviceInstance) {
        this.parentDeviceInstance = parentDeviceInstance;
    }

    public Long getDeviceTypeID() {
        return deviceTypeID;
    }

    public void setDeviceTypeID(Long deviceTypeID) {
        this.deviceTypeID = deviceTypeID;
    }
}
