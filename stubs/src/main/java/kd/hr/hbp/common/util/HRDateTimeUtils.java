// Stand-in for the host platform: date parsing, formatting and comparison.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class HRDateTimeUtils {
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "EEE MMM dd HH:mm:ss zzz yyyy"};

    private HRDateTimeUtils() {
    }

    /** Parses "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" or a Date's own text; other text throws ParseException. */
    public static Date parseDate(String text) throws ParseException {
        if (text != null) {
            for (String pattern : PATTERNS) {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                try {
                    return format.parse(text.trim());
                } catch (ParseException e) {
                    // next pattern
                }
            }
        }
        throw new ParseException("unparseable date: " + text, 0);
    }

    /** True when the first date's day is after the second date's day. */
    public static boolean dayAfter(Date date, Date other) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        return day.format(date).compareTo(day.format(other)) > 0;
    }

    /** The day as "yyyy-MM-dd"; no date gives an empty text. */
    public static String formatDate(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
