/*
 * Turns a playback position in milliseconds into the minutes-and-seconds text shown to the user.
 */
package net.VeldaRix.quranmp3;

import java.util.Locale;

public final class FormatUtils {

    private FormatUtils() {
    }

    /**
     * Milliseconds as "m:ss", for example 65000 gives "1:05" and 3725000 gives "62:05".
     */
    public static String formatTime(int millis) {
        // Integer division drops the leftover milliseconds, so 1999 gives "0:01".
        final int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
