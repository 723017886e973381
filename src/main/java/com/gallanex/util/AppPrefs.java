/*
 * Returns the app's private preferences file; every caller reads and writes the same named store.
 */
package com.gallanex.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {
    public static final String PREFS_NAME = "voice_changer_prefs";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
