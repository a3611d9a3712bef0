// Stand-in for the host server's REST view controller base; hooks a module overrides to reshape and filter a view's SelectQuery (the base leaves the query as it is).
package com.me.devicemanagement.framework.webclient.api.util;

import com.adventnet.ds.query.SelectQuery;

public class ApiViewController {

    /** Adds the view's joins, columns and default sort; returns the query to use. */
    public SelectQuery updateSelectQuery(SelectQuery selectQuery, APIRequest apiRequest) throws Exception {
        return selectQuery;
    }

    /** Applies the request's filter parameters; returns the query to use. */
    public SelectQuery setCriteria(SelectQuery selectQuery, APIRequest apiRequest) {
        return selectQuery;
    }
}
