// Stand-in for the host server's dashboard graph helper; a fixed colour palette picked by index.
package com.me.smp.common.dashboard;

public class SMPGraphUtil {

    /** The palette of dashboard graphs, 20 colours. */
    private static final String[] COLORS = {
        "#3D8EE2", "#F5A623", "#7ED321", "#D0021B", "#9013FE",
        "#50E3C2", "#F8E71C", "#B8E986", "#4A90E2", "#BD10E0",
        "#8B572A", "#417505", "#FF6F61", "#6B5B95", "#88B04B",
        "#F7CAC9", "#92A8D1", "#955251", "#B565A7", "#009B77"
    };

    public SMPGraphUtil() {
    }

    /** The colour at this index of the palette; indexes past the end wrap around, negative ones count as 0. */
    public String getColorFromColorMap(int index) {
        if (index < 0) {
            index = 0;
        }
        return COLORS[index % COLORS.length];
    }
}
