// Stand-in for the host server's product search-index handler (ApiFactoryProvider.getSearchProductSpecificHandler()); the example host has no console search, so an index update is only logged.
package com.me.devicemanagement.framework.server.factory;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SearchProductSpecificHandler {

    private static final Logger LOGGER = Logger.getLogger(SearchProductSpecificHandler.class.getName());

    private static final SearchProductSpecificHandler INSTANCE = new SearchProductSpecificHandler();

    public static SearchProductSpecificHandler getInstance() {
        return INSTANCE;
    }

    /** Rebuild request for the console's main search index (no index exists in the example host). */
    public void updateMainIndexFile(Boolean forceUpdate, String reason) {
        LOGGER.log(Level.INFO, "search main index update requested (force={0}): {1}", new Object[]{forceUpdate, reason});
    }
}
