// Stand-in for the host server's console banner messages; records which message keys are hidden (for everyone, or for one user), in memory.
package com.me.devicemanagement.framework.webclient.message;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Glue (tests): {@link #isMessageHidden(String, Long)}. */
public class MessageProvider {
    private static final MessageProvider INSTANCE = new MessageProvider();
    private static final String EVERYONE = "*";
    private final Set<String> hidden = ConcurrentHashMap.newKeySet();

    public static MessageProvider getInstance() {
        return INSTANCE;
    }

    /** Hides the banner msgKey for the user, or for everyone when userId is null. */
    public void hideMessage(String msgKey, Long userId) {
        hidden.add(entry(msgKey, userId));
    }

    /** Whether msgKey is hidden for the user (hidden for everyone counts). */
    public boolean isMessageHidden(String msgKey, Long userId) {
        return hidden.contains(entry(msgKey, null)) || (userId != null && hidden.contains(entry(msgKey, userId)));
    }

    private static String entry(String msgKey, Long userId) {
        return (userId == null ? EVERYONE : userId.toString()) + "|" + msgKey;
    }
}
