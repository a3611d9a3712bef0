// Stand-in for the host server's REST request-context helper; takes the caller's customer, login and user from the request's DCUser principal or request properties, else from the thread's host session.
package com.me.smp.common.util;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.smp.examplehost.HostSession;

import java.security.Principal;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Where each value comes from, first match wins:
 * <ul>
 * <li>user and login: the request's SecurityContext principal when it is a {@link DCUser} (the
 * example host's sign-in filter sets it), then the request properties {@value #USER_ID_PROPERTY}
 * / {@value #LOGIN_ID_PROPERTY}, then {@link HostSession} (the user bound to the thread; the system
 * user outside a request);</li>
 * <li>customer: the request property {@value #CUSTOMER_ID_PROPERTY}, then {@link HostSession}
 * (default customer 1).</li>
 * </ul>
 * Property values may be numbers or numeric strings.
 */
public final class SMPCtrlRequestUtil {

    /** Request property a host filter may set with the customer id. */
    private static final String CUSTOMER_ID_PROPERTY = "customerID";
    /** Request property a host filter may set with the login id. */
    private static final String LOGIN_ID_PROPERTY = "loginID";
    /** Request property a host filter may set with the user id. */
    private static final String USER_ID_PROPERTY = "userID";

    private SMPCtrlRequestUtil() {
    }

    public static Long getCustomerIdFromReq(ContainerRequestContext requestContext) {
        Long customerId = longProperty(requestContext, CUSTOMER_ID_PROPERTY);
        return customerId != null ? customerId : HostSession.customerId();
    }

    public static Long getLoginIdFromReq(ContainerRequestContext requestContext) {
        DCUser user = principal(requestContext);
        if (user != null && user.getLoginID() != null) {
            return user.getLoginID();
        }
        Long loginId = longProperty(requestContext, LOGIN_ID_PROPERTY);
        return loginId != null ? loginId : HostSession.loginId();
    }

    public static Long getUserIdFromReq(ContainerRequestContext requestContext) {
        DCUser user = principal(requestContext);
        if (user != null && user.getUserID() != null) {
            return user.getUserID();
        }
        Long userId = longProperty(requestContext, USER_ID_PROPERTY);
        return userId != null ? userId : HostSession.userId();
    }

    /**
     * The request's DCUser principal; without one, the user of the thread's host session read from
     * the host's user tables. Throws UNAUTHORIZED when neither names a known user.
     */
    public static DCUser getUser(ContainerRequestContext requestContext) throws DCAPIException {
        DCUser user = principal(requestContext);
        if (user != null) {
            return user;
        }
        String loginName = HostSession.loginName();
        user = DMUserHandler.getDCUser(loginName);
        if (user == null) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,
                    "dc.rest.authentication.unauthorized");
        }
        return user;
    }

    private static DCUser principal(ContainerRequestContext requestContext) {
        if (requestContext == null) {
            return null;
        }
        SecurityContext securityContext = requestContext.getSecurityContext();
        if (securityContext == null) {
            return null;
        }
        Principal principal = securityContext.getUserPrincipal();
        return principal instanceof DCUser ? (DCUser) principal : null;
    }

    private static Long longProperty(ContainerRequestContext requestContext, String name) {
        if (requestContext == null) {
            return null;
        }
        Object value = requestContext.getProperty(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                return Long.valueOf(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
