// Stand-in for the host server's select query; holds the query parts that the SQL generator (QuerySql) renders over H2.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    Table baseTable;
    List<Column> selectColumns = new ArrayList<>();
    List<Join> joins = new ArrayList<>();
    Criteria criteria;
    GroupByClause groupBy;
    List<SortColumn> sortColumns = new ArrayList<>();
    Range range;
    boolean distinct;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public void addSelectColumn(Column column, int index) {
        selectColumns.add(Math.min(Math.max(index, 0), selectColumns.size()), column);
    }

    @Override
    public void removeSelectColumn(Column column) {
        selectColumns.remove(column);
    }

    @Override
    public List<Column> getSelectColumns() {
        return new ArrayList<>(selectColumns);
    }

    @Override
    public void addJoin(Join join) {
        if (join != null) {
            joins.add(join);
        }
    }

    @Override
    public List<Join> getJoins() {
        return new ArrayList<>(joins);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void setGroupByClause(GroupByClause groupBy) {
        this.groupBy = groupBy;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public void addSortColumns(List<SortColumn> list) {
        sortColumns.addAll(list);
    }

    @Override
    public List<SortColumn> getSortColumns() {
        return new ArrayList<>(sortColumns);
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    @Override
    public List<Table> getTableList() {
        List<Table> list = new ArrayList<>();
        list.add(baseTable);
        for (Join j : joins) {
            list.add(j.referencedTable);
        }
        return list;
    }

    @Override
    public String toString() {
        try {
            return QuerySql.toDebugSql(this);
        } catch (RuntimeException e) {
            return "SelectQuery(" + baseTable + ", " + selectColumns + ", " + joins + ", " + criteria + ")";
        }
    }
}
