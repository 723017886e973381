package com.gallanex.util;

import android.os.Environment;

/**
 * Where the app keeps its files and where it fetches the promoted apps from. The voice-change
 * screen saves into OUTPUT_DIR and the saved-audio tab lists and renames under recordingDir: both
 * name the same folder.
 */
public class AppPaths {
    public static String recordingDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VoiceChanger";
    public static final String OUTPUT_DIR = recordingDir;
    // One JSON object a line; a static field so that a run can point it at another server.
    public static String APPS_URL = "http://gallanex.example/apps/promo_apps.txt";
}
