/*
 * Mutable value-count pair that Jackson binds through the implicit no-arg constructor, the setters
 * and the getters; unknown JSON properties are skipped when reading, and an unset count stays
 * null.
 */
package com.me.smp.dlp.api.v1.model.helpermodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A boundary value reported in false positives, with its count.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DestinationBean {

    private String value;
    private Integer count;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
