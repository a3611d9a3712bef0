// Stand-in for the host server's API view request; the mapped request (view configuration) and the request's filter parameters.
package com.me.devicemanagement.framework.webclient.api.util;

import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;

import java.util.HashMap;

/** Glue: the constructor (the example host's API view runner). */
public class APIRequest {
    private final RequestMapper.Entity.Request request;
    private final HashMap parameterList;

    public APIRequest(RequestMapper.Entity.Request request, HashMap parameterList) {
        this.request = request;
        this.parameterList = parameterList == null ? new HashMap() : parameterList;
    }

    public RequestMapper.Entity.Request getRequest() {
        return request;
    }

    /** Filter parameters by name (e.g. "ruleclass", "boundarytype", "actionfilter"). */
    public HashMap getParameterList() {
        return parameterList;
    }
}
