package com.me.smp.dataclassengine.api.jersey;

import com.me.smp.dlp.api.v1.controller.DataClassificationEngineController;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the data classification engine's REST controllers (the read-only data categories, data
 * classes and countries) that DlpService registers with the host's JerseyControllerLoader.
 */
public class DataClassEngineJerseyController {

    /**
     * Builds a new list on each call, so a caller may add to it without changing what later calls
     * return.
     */
    public static List<Class<?>> getDataClassEngineJerseyControllers() {
        List<Class<?>> controllers = new ArrayList<>();
        controllers.add(DataClassificationEngineController.class);
        return controllers;
    }
}
