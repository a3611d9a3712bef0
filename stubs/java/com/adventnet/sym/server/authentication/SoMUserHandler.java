// Stand-in for the host server's scope-of-management user-role check; asks the host's role tables through DMUserHandler.
package com.adventnet.sym.server.authentication;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;

/** Role checks used by scope-of-management code; same answer as {@code DMUserHandler.isUserInRole}. */
public final class SoMUserHandler {

    private SoMUserHandler() {
    }

    /** True when the login's account holds the role (AaaAuthorizedRole -> AaaRole.NAME). */
    public static boolean isUserInRole(Long loginId, String roleName) {
        return DMUserHandler.isUserInRole(loginId, roleName);
    }
}
