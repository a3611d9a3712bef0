// Stand-in for the host server's dashboard helper; saves the filter value a user picked on a dashboard card as a user parameter (host table UserParams).
package com.me.smp.common.api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A card's filter choice is kept per user (the login's AaaLogin.USER_ID) as the user parameter
 * {@code cardfilter.<dashboardName>.<viewName>} with the value {@code <filterId>:<filterValueId>}.
 */
public final class SMPDashboardUtil {

    private static final Logger LOGGER = Logger.getLogger(SMPDashboardUtil.class.getName());

    private SMPDashboardUtil() {
    }

    /**
     * Saves the card filter choice of the login. Properties: viewName, dashboardName, filterId,
     * filterValueId. Nothing is saved (a warning is logged) for an unknown login or missing keys.
     */
    public static void updateCardFilterUser(Long customerId, Long loginId, Properties properties) {
        try {
            Object viewName = properties == null ? null : properties.get("viewName");
            Object dashboardName = properties == null ? null : properties.get("dashboardName");
            Object filterId = properties == null ? null : properties.get("filterId");
            Object filterValueId = properties == null ? null : properties.get("filterValueId");
            if (viewName == null || dashboardName == null || filterValueId == null) {
                LOGGER.log(Level.WARNING, "Card filter not saved: incomplete properties {0}", properties);
                return;
            }
            Row login = loginId == null ? null : DataAccess.get("AaaLogin",
                    new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL)).getRow("AaaLogin");
            if (login == null || login.get("USER_ID") == null) {
                LOGGER.log(Level.WARNING, "Card filter not saved: unknown login {0}", loginId);
                return;
            }
            Long userId = (Long) login.get("USER_ID");
            String name = "cardfilter." + dashboardName + "." + viewName;
            String value = (filterId == null ? "" : filterId.toString()) + ":" + filterValueId;
            SyMUtil.updateUserParameter(userId, name, value);
            LOGGER.log(Level.FINE, "Card filter {0}={1} saved for user {2} (customer {3})", new Object[]{name, value, userId, customerId});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot save the card filter of login " + loginId, e);
        }
    }
}
