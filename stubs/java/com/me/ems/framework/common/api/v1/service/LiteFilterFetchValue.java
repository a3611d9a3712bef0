// Stand-in for the host server's list-filter provider interface; a module answers the options of its named filters.
package com.me.ems.framework.common.api.v1.service;

import com.me.ems.framework.common.api.v1.model.LiteFilter;
import com.me.ems.framework.uac.api.v1.model.User;

import javax.ws.rs.core.MultivaluedMap;

public interface LiteFilterFetchValue {

    /** The filter's options for the user and the request's parameters; null when the filter is unknown. */
    LiteFilter fetchValuesForFilter(String filterName, User user, MultivaluedMap<String, String> paramMap);
}
