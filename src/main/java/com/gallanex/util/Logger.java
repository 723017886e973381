/*
 * Writes debug logs under one fixed tag; the two-argument form puts its tag before the message.
 */
package com.gallanex.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "VoiceChanger";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String tag, String message) {
        Log.d(TAG, tag + message);
    }
}
