// Stand-in for the host server's SoM API factory; hands out the agent meta-data API.
package com.me.dc.server.factory;

public class SoMApiFactoryProvider {

    private static final DcMetaDataAPI DC_META_DATA_API = new DcMetaDataAPI();

    public static DcMetaDataAPI getDcMetaDataAPI() {
        return DC_META_DATA_API;
    }
}
