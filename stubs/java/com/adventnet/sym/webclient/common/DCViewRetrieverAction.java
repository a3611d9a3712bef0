// Stand-in for the host server's view retriever action; base hooks that hand the view's query to the action, record the query the action settles on, and apply the request's column sort (_SB/_SO).
package com.adventnet.sym.webclient.common;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;

public class DCViewRetrieverAction {

    /**
     * The view's query to work on: the one held by the view context. Subclasses may build their
     * own instead; the caller keeps (caches) whatever is returned as the view's query.
     */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        return viewCtx.getSelectQuery();
    }

    /**
     * Subclasses narrow the query and end here; the query passed in (which may be a new object
     * returned by a scoping helper) becomes the view's query.
     */
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        viewCtx.setSelectQuery(selectQuery);
    }

    /**
     * Sorts by the request's column: "_SB" names a selected column (by alias, "Table.COLUMN" or
     * column name), "_SO" "A" means ascending and anything else descending. Added only when the
     * query has no sort yet; a column the select list does not hold is left to the subclass.
     */
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
        if (query == null || viewCtx.getRequest() == null) {
            return;
        }
        String sortBy = viewCtx.getRequest().getParameter("_SB");
        if (sortBy == null || sortBy.isEmpty() || !query.getSortColumns().isEmpty()) {
            return;
        }
        Column column = findSelectColumn(query, sortBy);
        if (column != null) {
            boolean ascending = "A".equals(viewCtx.getRequest().getParameter("_SO"));
            query.addSortColumn(new SortColumn(column, ascending));
        }
    }

    private static Column findSelectColumn(SelectQuery query, String name) {
        for (Column column : query.getSelectColumns()) {
            if (column == null || "*".equals(column.getColumnName())) {
                continue;
            }
            String alias = column.getColumnAlias();
            if (name.equals(alias)) {
                return column;
            }
            if (column.getTableAlias() != null && name.equals(column.getTableAlias() + "." + column.getColumnName())) {
                return column;
            }
            if (alias == null && name.equals(column.getColumnName())) {
                return column;
            }
        }
        return null;
    }
}
