// Stand-in for the host server's authenticated REST user; a Principal holding user id, login id, login name and role names read from the host's user tables.
package com.me.dc.uac.api.v1.model;

import com.me.ems.framework.uac.api.v1.model.User;

import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The user behind a REST request. The example host's sign-in filter builds it from the host's
 * user tables ({@code DMUserHandler.getDCUser(loginName)}) and sets it as the request's
 * principal. {@link #getName()} is the login name.
 * <p>Glue: the constructor, {@link #getLoginID()} and {@link #isUserInRole(String)} (the example
 * host's SecurityContext answers from it).
 */
public class DCUser extends User implements Principal {

    private final Long userID;
    private final Long loginID;
    private final String name;
    private final Set<String> roles;

    public DCUser(Long userID, Long loginID, String name, Collection<String> roles) {
        this.userID = userID;
        this.loginID = loginID;
        this.name = name;
        this.roles = roles == null ? Collections.emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(roles));
    }

    @Override
    public String getName() {
        return name;
    }

    public Long getUserID() {
        return userID;
    }

    /** Glue: the login id (AaaLogin.LOGIN_ID). */
    public Long getLoginID() {
        return loginID;
    }

    public boolean isUserInRole(String roleName) {
        return roleName != null && roles.contains(roleName);
    }

    @Override
    public String toString() {
        return "DCUser[userID=" + userID + ", loginID=" + loginID + ", name=" + name + ", roles=" + roles + "]";
    }
}
