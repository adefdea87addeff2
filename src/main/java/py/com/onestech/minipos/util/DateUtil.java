/*
 * Formats the current time as text.
 */
package py.com.onestech.minipos.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * The current local date and time in the given pattern, e.g. "yyMMddHHmmss".
     */
    public static String data(String pattern) {
        // Builds a new formatter on each call because SimpleDateFormat isn't thread-safe;
        // Locale.US keeps the digits ASCII.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
