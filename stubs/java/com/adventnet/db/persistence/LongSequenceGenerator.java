// Stand-in for the host server's id sequence generator; gives the first value of a generated key (the persistence stand-in allocates from it).
package com.adventnet.db.persistence;

public class LongSequenceGenerator {
    protected Long startValue = 1L;

    public LongSequenceGenerator() {
    }

    public Object getStartValue() {
        return startValue;
    }
}
