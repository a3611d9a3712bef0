package com.me.smp.dlp.metracker;

/**
 * Constants of the DLP usage tracker data.
 */
public class MEDataLeakPrevConstant {

    /**
     * Marker value put against each key of a presence-only JSON (the key records that a value
     * occurs, the marker carries no count).
     */
    public static final String VALUE_PRESENT = "1";
}
