// Stand-in for the host server's delete query; DELETE from one table, optionally filtered through joined tables.
package com.adventnet.ds.query;

public interface DeleteQuery {
    void setCriteria(Criteria criteria);

    void addJoin(Join join);
}
