package com.obvavik.maherzain;

import java.util.Locale;

// Formats a play time for the player bar.
public class TimeFormatter {

    // "m:ss" for a time in milliseconds
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
