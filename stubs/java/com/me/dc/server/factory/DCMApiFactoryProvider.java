// Stand-in for the host server's device-control API factory; hands out the device-control meta-data API.
package com.me.dc.server.factory;

public class DCMApiFactoryProvider {

    private static final DCMMetaDataApi DCM_META_DATA_API = new DCMMetaDataApi();

    public static DCMMetaDataApi getDCMMetaDataApi() {
        return DCM_META_DATA_API;
    }
}
