/*
 * Splits a second count into hours, minutes and seconds and formats them in a fixed US locale,
 * which keeps ASCII digits whatever the device locale.
 */
package com.talrivel.music.abb.util;

import java.util.Locale;

/**
 * Player times: "m:ss", or "h:mm:ss" from one hour on.
 */
public class TimeFormatter {

    public static String format(int seconds) {
        // Negatives print as 0:00; 65 gives 1:05, and 3725 gives 1:02:05.
        seconds = Math.max(0, seconds);
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
