// Stand-in for the host server's dashboard graph producer base; turns the name -> value map of getGraphValues into graph entries (null when there is no map).
package com.me.devicemanagement.framework.webclient.graphs.data;

import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public abstract class GraphDataProducer {

    /** The graph's values by name; null when the producer builds its entries itself. */
    public abstract HashMap<String, Long> getGraphValues(String graphName, HashMap parameterMap) throws Exception;

    /** One entry per value of getGraphValues (name and label = the key), or null when it returned null. */
    public LinkedList<GraphEntry> getGraphColumnsWithValues(String graphName, HashMap parameterMap) throws Exception {
        HashMap<String, Long> values = getGraphValues(graphName, parameterMap);
        if (values == null) {
            return null;
        }
        LinkedList<GraphEntry> entries = new LinkedList<>();
        for (Map.Entry<String, Long> value : values.entrySet()) {
            GraphEntry entry = new GraphEntry();
            entry.setName(value.getKey());
            entry.setLabel(value.getKey());
            entry.setValue(value.getValue());
            entries.add(entry);
        }
        return entries;
    }
}
