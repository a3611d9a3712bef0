// Stand-in for the host server's cell-render context; holds one result row (column alias -> value), the column being rendered and the attributes the transformers render for that cell.
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Glue: the constructor (the example host's view runner). */
public class TransformerContext {
    private final ViewContext viewContext;
    private final Map<String, Object> rowValues;
    private final String propertyName;
    private final HashMap<String, Object> renderedAttributes = new HashMap<>();

    /**
     * @param rowValues the row being rendered, keyed by column alias (or "Table.COLUMN")
     * @param propertyName the alias of the column being rendered
     */
    public TransformerContext(ViewContext viewContext, Map<String, Object> rowValues, String propertyName) {
        this.viewContext = viewContext;
        this.rowValues = rowValues == null ? new LinkedHashMap<>() : new LinkedHashMap<>(rowValues);
        this.propertyName = propertyName;
    }

    /** The alias of the column being rendered. */
    public String getPropertyName() {
        return propertyName;
    }

    /** The raw value of the column being rendered. */
    public Object getPropertyValue() {
        return rowValues.get(propertyName);
    }

    /** The raw value of another column of the same row. */
    public Object getAssociatedPropertyValue(String column) {
        return rowValues.get(column);
    }

    /** The cell's rendered output ("VALUE", "PREFIX_TEXT", "PREFIX_TEXT_CSS", "ICON", ...); transformers write into it. */
    public HashMap getRenderedAttributes() {
        return renderedAttributes;
    }

    public ViewContext getViewContext() {
        return viewContext;
    }
}
