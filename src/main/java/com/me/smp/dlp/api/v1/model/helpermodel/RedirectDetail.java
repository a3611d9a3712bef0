package com.me.smp.dlp.api.v1.model.helpermodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;

/**
 * The new-product onboarding redirect state of the user as one map under "redirectDetail"; the
 * property itself names the body, so the bean is not wrapped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RedirectDetail {

    /**
     * Free-form map; Jackson fills it from whatever the JSON object holds, and this bean checks
     * neither keys nor values.
     */
    private HashMap<String, Object> redirectDetail;

    public HashMap<String, Object> getRedirectDetail() {
        return redirectDetail;
    }

    public void setRedirectDetail(HashMap<String, Object> redirectDetail) {
        this.redirectDetail = redirectDetail;
    }
}
