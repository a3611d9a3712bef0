// Stand-in for the host server's SMP API factory; hands out the UES API.
package com.me.dc.server.factory.smp;

public class SMPAPIFactoryProvider {

    private static final UESAPI UES_API = new UESAPI();

    public static UESAPI getUESAPI() {
        return UES_API;
    }
}
