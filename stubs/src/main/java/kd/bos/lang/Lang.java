// Stand-in for the host platform: the current user's language, as a caller sets it (default zh_CN).
package kd.bos.lang;

import java.util.Locale;

public final class Lang {
    private static Lang current = new Lang(Locale.SIMPLIFIED_CHINESE);

    private final Locale locale;

    private Lang(Locale locale) {
        this.locale = locale;
    }

    public static Lang get() {
        return current;
    }

    public static void set(Locale locale) {
        current = new Lang(locale);
    }

    public Locale getLocale() {
        return locale;
    }
}
