// Stand-in for the host platform: resource texts; returns the default text given by the caller.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public final class ResManager {
    private ResManager() {
    }

    public static kd.bos.dataentity.entity.LocaleString getLocaleString(String text, String resourceId, String project) {
        return new kd.bos.dataentity.entity.LocaleString(text);
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        // texts place their arguments as {0} or as %s
        String formatted = MessageFormat.format(text, args);
        try {
            return formatted.contains("%") ? String.format(formatted, args) : formatted;
        } catch (java.util.IllegalFormatException e) {
            return formatted;
        }
    }
}
