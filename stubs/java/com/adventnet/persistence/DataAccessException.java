// Stand-in for the host server's persistence error; wraps SQL and data errors of the persistence stand-in.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
