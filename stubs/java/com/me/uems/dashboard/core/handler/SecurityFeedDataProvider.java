// Stand-in for the host server's security-dashboard feed provider base; a module lists its feed items (description, link, severity, times).
package com.me.uems.dashboard.core.handler;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public abstract class SecurityFeedDataProvider {

    /** Feed items for the card's properties (e.g. "filterValue"). */
    public abstract List<HashMap> getSecurityFeeds(Properties graphProperties);
}
