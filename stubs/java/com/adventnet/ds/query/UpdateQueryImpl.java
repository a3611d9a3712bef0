// Stand-in for the host server's update query; executed by the persistence stand-in as UPDATE .. WHERE _ROWID_ IN (SELECT .. joins ..) when joined.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
    final String tableName;
    final Map<String, Object> updateColumns = new LinkedHashMap<>();
    Criteria criteria;
    final List<Join> joins = new ArrayList<>();

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void setUpdateColumn(String column, Object value) {
        updateColumns.put(column, value);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public void addJoin(Join join) {
        if (join != null) {
            joins.add(join);
        }
    }

    @Override
    public String toString() {
        return "UPDATE " + tableName + " SET " + updateColumns + " " + joins + " WHERE " + criteria;
    }
}
