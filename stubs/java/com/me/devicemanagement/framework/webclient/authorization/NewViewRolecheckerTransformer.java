// Stand-in for the host server's role-checking cell transformer; renders the cell's raw value as its VALUE (no per-column role rules are configured here, so every cell is shown).
package com.me.devicemanagement.framework.webclient.authorization;

import com.adventnet.client.components.web.TransformerContext;

public class NewViewRolecheckerTransformer {

    /** Puts the column's value, as text, under "VALUE" ("" for null); subclasses then overwrite what they label. */
    public void renderCell(TransformerContext tableContext) {
        Object value = tableContext.getPropertyValue();
        tableContext.getRenderedAttributes().put("VALUE", value == null ? "" : value.toString());
    }
}
