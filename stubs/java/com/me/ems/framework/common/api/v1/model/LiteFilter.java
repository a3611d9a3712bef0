// Stand-in for the host server's list-filter definition; a filter's name, key, title and options.
package com.me.ems.framework.common.api.v1.model;

import java.util.ArrayList;
import java.util.List;

public class LiteFilter {
    private final String name;
    private final String key;
    private final String label;
    private final List<LiteFilterValue> values;

    public LiteFilter(String name, String key, String label, List<LiteFilterValue> values) {
        this.name = name;
        this.key = key;
        this.label = label;
        this.values = values == null ? new ArrayList<>() : values;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public List<LiteFilterValue> getValues() {
        return values;
    }
}
