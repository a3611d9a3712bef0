/*
 * Adapts the ConfigAPIFactory contract to DLP configuration collections by forwarding each call to
 * a fresh DlpConfigHandler and returning the Properties it produces. No Exception escapes these
 * methods. Each one is logged at SEVERE with the class and method name, and the caller receives a
 * fallback Properties instead. A caller therefore cannot detect a failure by catching exceptions
 * and must inspect the returned Properties.
 */
package com.me.smp.dlp.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.server.factory.ConfigAPIFactory;
import com.me.smp.dlp.core.service.handler.DlpConfigHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DLPConfigImplement implements ConfigAPIFactory {

    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    /**
     * This is an instance field, not a static one, so each DLPConfigImplement carries its own copy
     * of the class name used in log messages.
     */
    private String sourceClass = DLPConfigImplement.class.getName();

    /**
     * The declared DCAPIException is never thrown, because every Exception is caught. On failure
     * this returns the empty Properties created before the call, not null.
     */
    @Override
    public Properties constructSingleConfigProps(ConfigCollection collnObject, String action, Long loginId) throws DCAPIException {
        String sourceMethod = "constructSingleConfigProps";
        Properties props = new Properties();
        try {
            props = new DlpConfigHandler().constructSingleConfigProps(collnObject, action, loginId);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "{0} {1} Exception while constructSingleConfigProps of DLP config properties for collection creation:: {2}", new Object[]{sourceClass, sourceMethod, ex});
        }
        return props;
    }

    /**
     * If the handler throws, the assignment never happens and the caller gets back the same props
     * it passed in. Those props are also written to the log line.
     */
    @Override
    public Properties persistCollection(Properties props) {
        String sourceMethod = "persistCollection";
        try {
            props = new DlpConfigHandler().persistCollection(props);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "{0} {1} Exception while persistCollection of DLP config properties for collection creation:: {2} {3}", new Object[]{sourceClass, sourceMethod, props, ex});
        }
        return props;
    }

    /**
     * Same fallback as persistCollection: the input props come back unchanged when the handler
     * fails.
     */
    @Override
    public Properties persistModifiedCollection(Properties props) {
        String sourceMethod = "persistModifiedCollection";
        try {
            props = new DlpConfigHandler().persistModifiedCollection(props);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "{0} {1} Exception while persist Modified Collection of DLP config properties for collection creation:: {2} {3}", new Object[]{sourceClass, sourceMethod, props, ex});
        }
        return props;
    }

    /**
     * This method starts from an empty Properties, so on failure both the log entry and the return
     * value carry that empty object.
     */
    @Override
    public Properties deleteCollection(Long collectionID) {
        String sourceMethod = "deleteCollection";
        Properties props = new Properties();
        try {
            props = new DlpConfigHandler().deleteCollection(collectionID);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "{0} {1} Exception while deletion of DLP config collection :: {2} {3}", new Object[]{sourceClass, sourceMethod, props, ex});
        }
        return props;
    }

    /**
     * Same fallback as persistCollection: the input props come back unchanged when deployment
     * fails.
     */
    @Override
    public Properties deployCollection(Properties props) {
        String sourceMethod = "deployCollection";
        try {
            props = new DlpConfigHandler().deployCollection(props);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "{0} {1} Exception while Deploying Collection of DLP config properties for collection creation:: {2} {3}", new Object[]{sourceClass, sourceMethod, props, ex});
        }
        return props;
    }

    /**
     * Same fallback as persistCollection: the input props come back unchanged when the combined
     * persist-and-deploy call fails.
     */
    @Override
    public Properties persistAndDeployCollection(Properties props) {
        String sourceMethod = "persistAndDeployCollection";
        try {
            props = new DlpConfigHandler().persistAndDeployCollection(props);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "{0} {1} Exception while persistAndDeployCollection of DLP config properties for collection creation:: {2} {3}", new Object[]{sourceClass, sourceMethod, props, ex});
        }
        return props;
    }

    /**
     * Same fallback as persistCollection: the input props come back unchanged when the handler
     * fails.
     */
    @Override
    public Properties persistAndDeployModifiedCollection(Properties props) {
        String sourceMethod = "persistAndDeployModifiedCollection";
        try {
            props = new DlpConfigHandler().persistAndDeployModifiedCollection(props);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "{0} {1} Exception while persistAndDeployModifiedCollection of DLP config properties for collection creation:: {2} {3}", new Object[]{sourceClass, sourceMethod, props, ex});
        }
        return props;
    }
}
