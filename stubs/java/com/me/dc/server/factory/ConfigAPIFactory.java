// Stand-in for the host server's per-configuration API interface; the calls the configuration framework makes into a module's configuration handler.
package com.me.dc.server.factory;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;

import java.util.Properties;

/**
 * Implemented by a module for one configuration id and bound as {@code config.api.<configId>} in
 * dlp-module.properties (2030 = DLP). com.me.dc.server.factory.DLPMetaDataApi calls
 * {@link #constructSingleConfigProps} and then {@link #persistAndDeployCollection} (new collection) or
 * {@link #persistAndDeployModifiedCollection} (modified collection), and {@link #deleteCollection} when a collection
 * is removed.
 */
public interface ConfigAPIFactory {

    Properties constructSingleConfigProps(ConfigCollection collection, String action, Long loginId) throws DCAPIException;

    Properties persistCollection(Properties props);

    Properties persistModifiedCollection(Properties props);

    Properties deleteCollection(Long collectionId);

    Properties deployCollection(Properties props);

    Properties persistAndDeployCollection(Properties props);

    Properties persistAndDeployModifiedCollection(Properties props);
}
