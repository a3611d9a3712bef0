// Stand-in for the host server's static persistence facade; the same operations as Persistence, on H2.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

public final class DataAccess {
    private DataAccess() {
    }

    public static DataObject constructDataObject() throws DataAccessException {
        return new WritableDataObject();
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        return PersistenceEngine.INSTANCE.get(query);
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return PersistenceEngine.INSTANCE.get(tableName, criteria);
    }

    /** Rows of the table whose columns equal every value set in the template row. */
    public static DataObject get(String tableName, Row template) throws DataAccessException {
        return PersistenceEngine.INSTANCE.get(tableName, template);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return PersistenceEngine.INSTANCE.update(dataObject);
    }

    /** Deletes the rows of the table that match; a null criteria deletes every row. */
    public static int delete(String tableName, Criteria criteria) throws DataAccessException {
        return PersistenceEngine.INSTANCE.delete(tableName, criteria);
    }
}
