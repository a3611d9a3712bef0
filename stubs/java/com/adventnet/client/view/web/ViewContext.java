// Stand-in for the host server's per-request view context; holds the view name, the request (or a plain parameter map shown as a read-only request) and the view's current SelectQuery.
package com.adventnet.client.view.web;

import com.adventnet.ds.query.SelectQuery;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ViewContext {
    private final String uniqueId;
    private final HttpServletRequest request;
    private SelectQuery selectQuery;

    /** A view context over a real request (the example host's view endpoint). */
    public ViewContext(String uniqueId, HttpServletRequest request) {
        this.uniqueId = uniqueId;
        this.request = request;
    }

    /** A view context whose request answers the given parameters (name -> value) and nothing else. */
    public ViewContext(String uniqueId, Map<String, String> parameters) {
        this(uniqueId, parameterRequest(parameters));
    }

    /** The view name, e.g. "CustomGroupDetailView". */
    public String getUniqueId() {
        return uniqueId;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /** The view's current query: the configured one, then whatever the retriever action's hooks made of it. */
    public SelectQuery getSelectQuery() {
        return selectQuery;
    }

    public void setSelectQuery(SelectQuery selectQuery) {
        this.selectQuery = selectQuery;
    }

    private static HttpServletRequest parameterRequest(Map<String, String> parameters) {
        final Map<String, String> params = new LinkedHashMap<>();
        if (parameters != null) {
            params.putAll(parameters);
        }
        final Map<String, Object> attributes = new HashMap<>();
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                switch (name) {
                    case "getParameter":
                        return params.get((String) args[0]);
                    case "getParameterValues": {
                        String value = params.get((String) args[0]);
                        return value == null ? null : new String[] {value};
                    }
                    case "getParameterMap": {
                        Map<String, String[]> map = new LinkedHashMap<>();
                        params.forEach((k, v) -> map.put(k, new String[] {v}));
                        return Collections.unmodifiableMap(map);
                    }
                    case "getParameterNames":
                        return Collections.enumeration(params.keySet());
                    case "getAttribute":
                        return attributes.get((String) args[0]);
                    case "setAttribute":
                        attributes.put((String) args[0], args[1]);
                        return null;
                    case "removeAttribute":
                        attributes.remove((String) args[0]);
                        return null;
                    case "getAttributeNames":
                        return Collections.enumeration(attributes.keySet());
                    case "toString":
                        return "ViewRequest" + params;
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    default:
                        throw new UnsupportedOperationException("view request has parameters only: " + name);
                }
            }
        };
        return (HttpServletRequest) Proxy.newProxyInstance(ViewContext.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, handler);
    }
}
