// Stand-in for the host server's row range; a 0-based offset and a row count (0 = no limit), rendered as LIMIT/OFFSET.
package com.adventnet.ds.query;

public class Range {
    final int startIndex;
    final int numOfObjects;

    public Range(int startIndex, int numOfObjects) {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }

    @Override
    public String toString() {
        return "Range(" + startIndex + "," + numOfObjects + ")";
    }
}
