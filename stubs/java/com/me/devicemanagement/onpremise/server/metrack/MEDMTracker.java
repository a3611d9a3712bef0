// Stand-in for the host server's usage-tracker contributor interface; a module reports its usage metrics as properties.
package com.me.devicemanagement.onpremise.server.metrack;

import java.util.Properties;

public interface MEDMTracker {

    Properties getTrackerProperties();
}
