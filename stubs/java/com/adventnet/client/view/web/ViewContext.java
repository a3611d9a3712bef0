// Stand-in for the host server's per-request view context; holds the view name, the request and the view's current SelectQuery.
package com.adventnet.client.view.web;

import com.adventnet.ds.query.SelectQuery;

import javax.servlet.http.HttpServletRequest;

/** Glue: the constructor, {@link #getSelectQuery} and {@link #setSelectQuery} (the example host's view runner). */
public class ViewContext {
    private final String uniqueId;
    private final HttpServletRequest request;
    private SelectQuery selectQuery;

    /** A view context over a real request (the example host's view endpoint). */
    public ViewContext(String uniqueId, HttpServletRequest request) {
        this.uniqueId = uniqueId;
        this.request = request;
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
}
