// Stand-in for the host server's delete query; executed by the persistence stand-in as DELETE .. WHERE _ROWID_ IN (SELECT .. joins ..) when joined.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {
    final String tableName;
    Criteria criteria;
    final List<Join> joins = new ArrayList<>();

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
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
        return "DELETE FROM " + tableName + " " + joins + " WHERE " + criteria;
    }
}
