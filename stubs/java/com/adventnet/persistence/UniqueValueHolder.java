// Stand-in for the host server's generated-id placeholder; a new row's generated key until the row is saved, then getValue() gives the real id.
package com.adventnet.persistence;

public class UniqueValueHolder {
    final String table;
    final String column;
    Long value;

    UniqueValueHolder(String table, String column) {
        this.table = table;
        this.column = column;
    }

    /** The generated id once the owning row is saved, null before. */
    public Long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value != null ? value.toString() : "UniqueValueHolder(" + table + "." + column + ")@" + Integer.toHexString(hashCode());
    }
}
