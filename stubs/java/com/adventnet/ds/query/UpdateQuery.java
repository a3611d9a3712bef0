// Stand-in for the host server's update query; UPDATE of one table, optionally filtered through joined tables.
package com.adventnet.ds.query;

public interface UpdateQuery {
    void setUpdateColumn(String column, Object value);

    void setCriteria(Criteria criteria);

    void addJoin(Join join);
}
