// Stand-in for the host server's per-request user and customer context; a thread-bound holder the example host's sign-in filter fills.
package com.me.smp.examplehost;

/**
 * The customer and user bound to the current thread. The example host's sign-in filter calls
 * {@link #bind} at the start of a request and {@link #clear} at its end; host worker threads
 * (queues, scheduler) bind the customer of the work they run. Outside any binding the values are
 * the default customer (1) and the system user (user id 1, login id 1, "DC-SYSTEM-USER").
 */
public final class HostSession {

    public static final Long DEFAULT_CUSTOMER_ID = 1L;
    public static final Long SYSTEM_USER_ID = 1L;
    public static final Long SYSTEM_LOGIN_ID = 1L;
    public static final String SYSTEM_LOGIN_NAME = "DC-SYSTEM-USER";

    private static final class Binding {
        final Long customerId;
        final Long userId;
        final Long loginId;
        final String loginName;

        Binding(Long customerId, Long userId, Long loginId, String loginName) {
            this.customerId = customerId;
            this.userId = userId;
            this.loginId = loginId;
            this.loginName = loginName;
        }
    }

    private static final ThreadLocal<Binding> CURRENT = new ThreadLocal<>();

    private HostSession() {
    }

    /** Binds customer and user to the current thread; null values fall back to the defaults. */
    public static void bind(Long customerId, Long userId, Long loginId, String loginName) {
        CURRENT.set(new Binding(customerId, userId, loginId, loginName));
    }

    public static void clear() {
        CURRENT.remove();
    }

    public static Long customerId() {
        Binding b = CURRENT.get();
        return b == null || b.customerId == null ? DEFAULT_CUSTOMER_ID : b.customerId;
    }

    public static Long userId() {
        Binding b = CURRENT.get();
        return b == null || b.userId == null ? SYSTEM_USER_ID : b.userId;
    }

    public static Long loginId() {
        Binding b = CURRENT.get();
        return b == null || b.loginId == null ? SYSTEM_LOGIN_ID : b.loginId;
    }

    public static String loginName() {
        Binding b = CURRENT.get();
        return b == null || b.loginName == null ? SYSTEM_LOGIN_NAME : b.loginName;
    }
}
