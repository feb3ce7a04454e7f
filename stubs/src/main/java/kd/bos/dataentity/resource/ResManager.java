// Stand-in for the platform API.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.regex.Pattern;

public class ResManager {

    private static final Pattern INDEXED = Pattern.compile("\\{\\d+}");

    /**
     * Ignores resId and project, so no translation is looked up, unlike the platform.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        if (INDEXED.matcher(text).find()) {
            // Quotes are literal text here, not MessageFormat escapes.
            return new MessageFormat(text.replace("'", "''"), Locale.ROOT).format(args);
        }
        try {
            return String.format(Locale.ROOT, text, args);
        } catch (IllegalFormatException e) {
            return text;
        }
    }
}
