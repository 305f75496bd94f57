/*
 * Turns feed date text into a Date by trying a fixed list of formats in turn, from full RFC 822
 * forms down to a bare year, and falls back to the epoch when none fits.
 */
package net.VeldaRix.quranmp3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates found in podcast feeds (RFC 822 pubDate, ISO 8601) and plain years.
 */
public final class DateParser {

    /**
     * Order matters because SimpleDateFormat.parse accepts a match of only the start of the text:
     * "yyyy" would accept any text that starts with a year, so the fuller patterns must come
     * first.
     */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy"
    };

    private DateParser() {
    }

    /**
     * Never returns null: a null or unreadable text gives the epoch.
     */
    public static Date parse(String text) {
        if (text != null) {
            final String trimmed = text.trim();
            for (String pattern : PATTERNS) {
                // A new format is made for each try because SimpleDateFormat is not thread-safe;
                // Locale.US makes day and month names read as English.
                final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                // Strict parsing rejects out-of-range fields such as month 13 instead of rolling
                // them over into the next year.
                format.setLenient(false);
                try {
                    return format.parse(trimmed);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        return new Date(0);
    }
}
