// Stand-in for the host server's authentication-context API (ApiFactoryProvider.getAuthUtilAccessAPI()); answers from the thread's HostSession binding.
package com.me.devicemanagement.framework.server.factory;

import com.me.smp.examplehost.HostSession;

/** Outside a request (no binding) the answers are those of the system user (1, 1, "DC-SYSTEM-USER"). */
public class AuthUtilAccessAPI {

    private static final AuthUtilAccessAPI INSTANCE = new AuthUtilAccessAPI();

    public static AuthUtilAccessAPI getInstance() {
        return INSTANCE;
    }

    public Long getLoginID() {
        return HostSession.loginId();
    }

    public String getLoginName() {
        return HostSession.loginName();
    }

    public Long getUserID() {
        return HostSession.userId();
    }
}
