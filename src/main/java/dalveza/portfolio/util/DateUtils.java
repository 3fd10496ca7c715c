/*
 * Formats dates as ISO 8601 text through one helper that builds a fresh SimpleDateFormat per call,
 * with or without milliseconds, in GMT or in the JVM's default zone.
 */
package dalveza.portfolio.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * ISO 8601 date strings, in GMT unless local is true.
 */
public class DateUtils {
    public static String dateToString(Date date, boolean local) {
        // With XXX, the GMT offset prints as Z and other zones print as +hh:mm or -hh:mm.
        return format("yyyy-MM-dd'T'HH:mm:ssXXX", date, local);
    }

    public static String dateWithMillisecondsToString(Date date, boolean local) {
        return format("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", date, local);
    }

    private static String format(String pattern, Date date, boolean local) {
        // A new formatter is made per call because SimpleDateFormat keeps mutable state and must
        // not be shared between threads.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        if (!local) {
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        return formatter.format(date);
    }
}
