// Stand-in for the host server's message-text lookup; returns the key with its arguments appended (the texts are the host's bundles).
package com.adventnet.i18n;

/**
 * {@code getMsg("a.b")} gives {@code "a.b"}; {@code getMsg("a.b", new Object[]{"x", 2})} gives
 * {@code "a.b x 2"} (each argument appended after one space). Text templates of the real bundles,
 * such as {@code $policies$}, are therefore not present in the returned text.
 */
public class I18N {

    public static String getMsg(String key) {
        return key;
    }

    public static String getMsg(String key, Object[] args) {
        StringBuilder text = new StringBuilder(String.valueOf(key));
        if (args != null) {
            for (Object arg : args) {
                text.append(' ').append(arg);
            }
        }
        return text.toString();
    }
}
