package com.me.smp.dlp.api.v1.model.helpermodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;

/**
 * The onboarding status of the user as one map under "onboardStatus"; the property itself names the
 * body, so the bean is not wrapped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OnboardStatus {

    /**
     * Free-form map; Jackson fills it from whatever the JSON object holds, with no checks here.
     */
    private HashMap<String, Object> onboardStatus;

    public HashMap<String, Object> getOnboardStatus() {
        return onboardStatus;
    }

    public void setOnboardStatus(HashMap<String, Object> onboardStatus) {
        this.onboardStatus = onboardStatus;
    }
}
