package com.gallanex.util;

import java.util.Locale;

/**
 * Times as mm:ss, from milliseconds or from whole seconds.
 */
public class TimeFormatter {
    public static String format(long ms) {
        return formatSeconds((int) (ms / 1000));
    }

    public static String formatSeconds(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
