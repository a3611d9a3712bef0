package com.me.smp.dlp.api.jersey;

import com.me.smp.dlp.api.v1.controller.CorpBoundaryController;
import com.me.smp.dlp.api.v1.controller.DataGroupController;
import com.me.smp.dlp.api.v1.controller.DataRuleController;
import com.me.smp.dlp.api.v1.controller.DlpOnboardController;
import com.me.smp.dlp.api.v1.controller.DlpPolicyDeployController;
import com.me.smp.dlp.api.v1.controller.DlpSettingsController;
import com.me.smp.dlp.api.v1.controller.FalsePositiveController;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the DLP REST controllers that DlpService registers with the host's JerseyControllerLoader.
 * The data classification engine controller is registered by DataClassEngineJerseyController, so
 * it is not listed here; each controller must be registered once only.
 */
public class DlpJerseyController {

    /**
     * Builds a new list on each call, in the order added. A new DLP controller is registered only
     * when it gets an entry here.
     */
    public static List<Class<?>> getDlpJerseyControllers() {
        List<Class<?>> controllers = new ArrayList<>();
        controllers.add(CorpBoundaryController.class);
        controllers.add(DataGroupController.class);
        controllers.add(DataRuleController.class);
        controllers.add(DlpOnboardController.class);
        controllers.add(DlpPolicyDeployController.class);
        controllers.add(DlpSettingsController.class);
        controllers.add(FalsePositiveController.class);
        return controllers;
    }
}
