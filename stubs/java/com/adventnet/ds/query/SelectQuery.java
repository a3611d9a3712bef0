// Stand-in for the host server's select query; a table, joins, select columns, criteria, grouping, sorting and range, turned into SQL over H2.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addSelectColumn(Column column);

    void addSelectColumn(Column column, int index);

    void removeSelectColumn(Column column);

    /** A copy of the select list. */
    List<Column> getSelectColumns();

    void addJoin(Join join);

    List<Join> getJoins();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void setGroupByClause(GroupByClause groupBy);

    void addSortColumn(SortColumn sortColumn);

    void addSortColumns(List<SortColumn> sortColumns);

    List<SortColumn> getSortColumns();

    void setRange(Range range);

    void setDistinct(boolean distinct);

    /** The base table followed by every joined table. */
    List<Table> getTableList();

}
