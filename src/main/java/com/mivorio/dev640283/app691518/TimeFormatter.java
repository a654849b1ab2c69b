package com.mivorio.dev640283.app691518;

import java.util.Locale;

/**
 * Formats play times as the controls show them: "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Whole seconds, truncated: 3599999 ms gives "59:59", and 3600000 ms gives "1:00:00".
        int seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
