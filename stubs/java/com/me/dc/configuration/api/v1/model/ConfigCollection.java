// Stand-in for the host server's configuration-collection request model; a plain bean with the public fields the configuration framework and modules read.
package com.me.dc.configuration.api.v1.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One configuration collection as posted to the configuration API (built by
 * com.me.dc.server.factory.DLPMetaDataApi from the module's config field map).
 * <ul>
 * <li>{@code isUserDefTemplate}, {@code platform}, {@code targetData}: read/set by modules (platform is the host
 * platform id, 1 = Windows; targetData is the JSON text {"cgList":[...]}).</li>
 * <li>The other fields are filled by the host from the same map and read by
 * com.adventnet.sym.server.config.ConfigHandlerCore.</li>
 * </ul>
 */
public class ConfigCollection {

    public boolean isUserDefTemplate;
    public Integer platform;
    public String targetData;

    public Long customerId;
    public Long userId;
    public String userName;
    public Integer configId;
    public String configName;
    public String label;
    public String description;
    public String configType;
    public Integer configCategory;
    public Integer collectionType;
    public Integer targetType;
    public Object deployAction;
    public String mimeVersion;
    /** Policy ids listed under configDetails[..].details[..].policyID. */
    public List<Long> policyIds = new ArrayList<>();
    /** The remaining scalar settings of the request (applyAlways, enableRetry, noOfRetries, ...). */
    public Map<String, Object> settings;

    public ConfigCollection() {
    }

    @Override
    public String toString() {
        return "ConfigCollection[" + label + ", config=" + configId + "/" + configName + ", type=" + configType
                + ", platform=" + platform + ", policies=" + policyIds + ", targets=" + targetData + "]";
    }
}
