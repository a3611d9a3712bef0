// Stand-in for the host server's CASE expression column; rendered as CASE WHEN .. THEN .. ELSE .. END in the generated SQL.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class CaseExpression extends Column {
    final List<Criteria> whens = new ArrayList<>();
    final List<Object> thens = new ArrayList<>();
    Object elseValue;

    public CaseExpression(String alias) {
        super(null, alias, alias);
    }

    public CaseExpression addWhen(Criteria when, Object thenValue) {
        whens.add(when);
        thens.add(thenValue);
        return this;
    }

    public CaseExpression elseVal(Object value) {
        this.elseValue = value;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("CASE");
        for (int i = 0; i < whens.size(); i++) {
            sb.append(" WHEN ").append(whens.get(i)).append(" THEN ").append(thens.get(i));
        }
        return sb.append(" ELSE ").append(elseValue).append(" END AS ").append(columnAlias).toString();
    }
}
