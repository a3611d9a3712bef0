// Stand-in for the host server's data object; rows per table held in memory, with the changes (added, updated, deleted rows) to save.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import java.util.Iterator;

public interface DataObject {
    boolean isEmpty();

    Iterator getRows(String tableName);

    Iterator getRows(String tableName, Criteria criteria) throws DataAccessException;

    Iterator getRows(String tableName, Criteria criteria, Join join) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    void sortRows(String tableName, SortColumn[] sortColumns) throws DataAccessException;

    DataObject diff(DataObject other) throws DataAccessException;
}
