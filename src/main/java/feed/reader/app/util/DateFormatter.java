/*
 * Turns feed date strings into epoch milliseconds or display text. It tries a fixed list of
 * SimpleDateFormat patterns in order and takes the first one that consumes the whole string.
 */
package feed.reader.app.util;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates that feeds carry (RFC 822 and ISO 8601 / Atom forms) and formats them for
 * display.
 */
public class DateFormatter {

    /**
     * Order matters: longer forms come before their prefixes, so "yyyy-MM-dd HH:mm:ss" is tried
     * before "yyyy-MM-dd".
     */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm zzz",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss zzz",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd"
    };

    /**
     * The date as milliseconds since the epoch, or 0 when no known form matches. Forms without a
     * zone are read as UTC, or in the local zone when local is true.
     */
    public static long parse(String text, boolean local) {
        Date date = parseDate(text, local);
        return date != null ? date.getTime() : 0;
    }

    private static Date parseDate(String text, boolean local) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // Collapses runs of whitespace, so "Tue,  3 Jun 2008" with two spaces fits the
        // single-space patterns.
        String value = text.trim().replaceAll("\\s+", " ");
        for (String pattern : PATTERNS) {
            // A new formatter is made for each attempt, since SimpleDateFormat is not thread-safe
            // and this runs on background fetch threads too.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects out-of-range fields such as day 32 instead of rolling them
            // over.
            format.setLenient(false);
            format.setTimeZone(local ? TimeZone.getDefault() : TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            // Requires the whole value to be consumed. A value with anything after the date
            // matches no pattern and gives null.
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * The date in the device's medium date and short time form, or "" when it can't be read.
     */
    public static String formatDate(String text) {
        Date date = parseDate(text, false);
        if (date == null) {
            return "";
        }
        // Forms without a zone are parsed as UTC, then shown in the device's default zone and
        // locale.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }
}
