/*
 * Holds three read-only values for a custom group's false-positive response, two counts and a
 * user-educated flag, which are set once through the constructor and read by Jackson through the
 * getters; the getter names become the JSON keys inside the wrapper.
 */
package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * False-positive module state of a custom group, written wrapped as {"fpmodule": {...}}. Response
 * only.
 */
@JsonTypeName("fpmodule")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class FalsePositiveModuleBean {

    private Integer fpCBcount;
    private Integer fpDCcount;
    private Boolean userEducated;

    /**
     * There are no setters, so changing a value means building a new instance.
     */
    public FalsePositiveModuleBean(Integer fpCBcount, Integer fpDCcount, Boolean userEducated) {
        this.fpCBcount = fpCBcount;
        this.fpDCcount = fpDCcount;
        this.userEducated = userEducated;
    }

    public Integer getFpCBcount() {
        return fpCBcount;
    }

    public Integer getFpDCcount() {
        return fpDCcount;
    }

    public Boolean getUserEducated() {
        return userEducated;
    }
}
