// Stand-in for the host server's security add-on framework; stores an add-on's status in the host's agent registry (SyMParameter) and runs the module's bound add-on hooks per customer, as the host does.
package com.me.dc.server.addons.utils;

import com.manageengine.service.MEAgentHandler;
import com.me.dc.server.addons.listener.FreeAddOnsComputerListener;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.smp.examplehost.HostConfig;
import com.me.smp.examplehost.HostSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Changes the status of security add-ons (1 = enable, 2 = enable for specific resources,
 * 0 = disable). For each add-on, with the module's handler (the class bound as
 * {@value #HANDLER_KEY} in dlp-module.properties, an {@code AddOnsApplicationHandler}):
 * <ol>
 * <li>per customer (CustomerInfo, each bound to the thread in turn):
 *     {@code addOnPreHandlingForCustomer}; if one answers false (or throws), its
 *     {@code addOnPreHandlingRevert} is called for every customer handled so far and the add-on's
 *     status stays as it was;</li>
 * <li>the status is stored: the add-on's application agent is registered with this status and
 *     every customer as target ({@code MEAgentHandler}, host table SyMParameter);</li>
 * <li>per customer: {@code addOnPostHandlingForCustomer}; on false (or a throw)
 *     {@code addOnPostHandlingRevert} for that customer;</li>
 * <li>per customer: {@code addOnStatusUpdated}.</li>
 * </ol>
 * The hooks get {@code {"customer_id": Long, "addon_name": name, "status": status}}. The thread's
 * customer and user binding is restored afterwards. Without a bound handler only the status is
 * stored.
 * <p>Glue: {@link #updateAddOnStatus} answers whether every hook succeeded (the module ignores
 * it); {@link #getAddOnStatus(String)} reads the stored status;
 * {@link #fireFreeEditionComputersModified(Long[])} is the free-edition computer notification.
 */
public class SecurityAddonHandlerUtil {

    private static final Logger LOGGER = Logger.getLogger(SecurityAddonHandlerUtil.class.getName());

    public static final String HANDLER_KEY = "addon.handler";

    public SecurityAddonHandlerUtil() {
    }

    public boolean updateAddOnStatus(int status, List<String> addons) {
        if (addons == null || addons.isEmpty()) {
            return true;
        }
        boolean allDone = true;
        Long prevCustomer = HostSession.customerId();
        Long prevUser = HostSession.userId();
        Long prevLogin = HostSession.loginId();
        String prevLoginName = HostSession.loginName();
        try {
            for (String addon : addons) {
                allDone &= updateOne(status, addon, prevUser, prevLogin, prevLoginName);
            }
        } finally {
            HostSession.bind(prevCustomer, prevUser, prevLogin, prevLoginName);
        }
        return allDone;
    }

    private boolean updateOne(int status, String addon, Long user, Long login, String loginName) {
        AddOnsApplicationHandler handler = handler();
        List<Long> customers = CustomerInfoUtil.getInstance().getCustomerIdList();
        LOGGER.log(Level.INFO, "Add-on {0}: status {1} for customers {2}, handler {3}",
                new Object[]{addon, status, customers, handler == null ? "none" : handler.getClass().getName()});

        if (handler != null) {
            List<Long> preHandled = new ArrayList<>();
            for (Long customer : customers) {
                HostSession.bind(customer, user, login, loginName);
                preHandled.add(customer);
                if (!call(() -> handler.addOnPreHandlingForCustomer(status, info(addon, status, customer)), addon, "pre-handling", customer)) {
                    for (Long done : preHandled) {
                        HostSession.bind(done, user, login, loginName);
                        run(() -> handler.addOnPreHandlingRevert(status, info(addon, status, done)), addon, "pre-handling revert", done);
                    }
                    LOGGER.log(Level.WARNING, "Add-on {0}: pre-handling failed for customer {1}; status not changed",
                            new Object[]{addon, customer});
                    return false;
                }
            }
        }

        try {
            MEAgentHandler.getInstance().registerMeApplicationAgent(addon, status, customers);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Add-on " + addon + ": cannot store status " + status, e);
            return false;
        }

        boolean allDone = true;
        if (handler != null) {
            for (Long customer : customers) {
                HostSession.bind(customer, user, login, loginName);
                if (!call(() -> handler.addOnPostHandlingForCustomer(status, info(addon, status, customer)), addon, "post-handling", customer)) {
                    allDone = false;
                    run(() -> handler.addOnPostHandlingRevert(status, info(addon, status, customer)), addon, "post-handling revert", customer);
                }
            }
            for (Long customer : customers) {
                HostSession.bind(customer, user, login, loginName);
                allDone &= call(() -> handler.addOnStatusUpdated(status, info(addon, status, customer)), addon, "status-updated", customer);
            }
        }
        return allDone;
    }

    /**
     * Glue (SoMHandler calls it after computers were added, managed, unmanaged or deleted): under a
     * free ("F") licence the bound add-on handler, when it is a {@code FreeAddOnsComputerListener},
     * hears of the changed computers; under any other licence nothing is called.
     */
    public static void fireFreeEditionComputersModified(Long[] computerIds) {
        if (computerIds == null || computerIds.length == 0
                || !"F".equalsIgnoreCase(LicenseProvider.getInstance().getLicense().getLicenseType())) {
            return;
        }
        AddOnsApplicationHandler handler = handler();
        if (handler instanceof FreeAddOnsComputerListener) {
            LOGGER.log(Level.INFO, "Free edition: computers {0} modified -> {1}", new Object[]{Arrays.toString(computerIds), handler.getClass().getName()});
            ((FreeAddOnsComputerListener) handler).computersModified(computerIds);
        }
    }

    /** Glue: the stored status of the add-on (its application agent's STATUS), or null when it never had one. */
    public static Integer getAddOnStatus(String addon) {
        JSONObject agent = MEAgentHandler.getInstance().getMeApplicationAgentByName(addon);
        return agent == null ? null : (Integer) agent.get("STATUS");
    }

    private static JSONObject info(String addon, int status, Long customer) {
        JSONObject info = new JSONObject();
        info.put("customer_id", customer);
        info.put("addon_name", addon);
        info.put("status", status);
        return info;
    }

    private interface Hook {
        boolean call();
    }

    private static boolean call(Hook hook, String addon, String what, Long customer) {
        try {
            boolean ok = hook.call();
            if (!ok) {
                LOGGER.log(Level.WARNING, "Add-on {0}: {1} answered false for customer {2}", new Object[]{addon, what, customer});
            }
            return ok;
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Add-on " + addon + ": " + what + " failed for customer " + customer, e);
            return false;
        }
    }

    private static void run(Runnable hook, String addon, String what, Long customer) {
        call(() -> {
            hook.run();
            return true;
        }, addon, what, customer);
    }

    private static AddOnsApplicationHandler handler() {
        String className = HostConfig.get(HANDLER_KEY);
        if (className == null || className.isEmpty()) {
            LOGGER.log(Level.WARNING, "No {0} bound in dlp-module.properties; add-on hooks are not called", HANDLER_KEY);
            return null;
        }
        try {
            return (AddOnsApplicationHandler) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cannot create the add-on handler " + className, e);
        }
    }
}
