// Stand-in for the host server's query construction error; thrown when a query cannot be turned into SQL.
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {
    private static final long serialVersionUID = 1L;

    public QueryConstructionException(String message, Throwable cause) {
        super(message, cause);
    }
}
