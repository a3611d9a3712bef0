// Stand-in for the host server's list-filter option; one value and its display label.
package com.me.ems.framework.common.api.v1.model;

public class LiteFilterValue {
    private final Object value;
    private final String label;

    /** The label may be any object (a row value); it is kept as its text. */
    public LiteFilterValue(Object value, Object label) {
        this.value = value;
        this.label = label == null ? null : label.toString();
    }

    public Object getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return value + "=" + label;
    }
}
