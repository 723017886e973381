/*
 * Scans external storage recursively for files with a known audio extension and keeps three static
 * lists: every path, every entry, and the entries the search shows. load must run before the lists
 * hold anything; it replaces all three, so the shown list restarts as the full list.
 */
package com.gallanex.util;

import android.os.Environment;

import com.gallanex.model.AudioEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The audio files found on the device's storage, for the open-audio tab.
 */
public class AudioLibrary {
    private static final String[] AUDIO_EXTENSIONS = {".mp3", ".wav", ".m4a", ".aac", ".ogg", ".amr", ".flac"};
    public static ArrayList<String> files = new ArrayList<>();
    public static ArrayList<AudioEntry> allAudios = new ArrayList<>();
    public static ArrayList<AudioEntry> filteredAudios = new ArrayList<>();

    public static void load() {
        files = new ArrayList<>();
        allAudios = new ArrayList<>();
        // Depth first: each folder's audio is added in the order listFiles returns, which is not
        // sorted.
        walk(Environment.getExternalStorageDirectory());
        filteredAudios = new ArrayList<>(allAudios);
    }

    private static void walk(File dir) {
        File[] children = dir.listFiles();
        // listFiles gives null for a folder that can't be read, and that folder is skipped.
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                walk(child);
            } else if (isAudio(child.getName())) {
                files.add(child.getAbsolutePath());
                allAudios.add(new AudioEntry(child.getName(), child.getAbsolutePath()));
            }
        }
    }

    private static boolean isAudio(String name) {
        // Case-insensitive, so Song.MP3 matches .mp3.
        String lowerName = name.toLowerCase();
        for (String extension : AUDIO_EXTENSIONS) {
            if (lowerName.endsWith(extension)) return true;
        }
        return false;
    }

    /** Drops the path from the library; true when it was there. */
    public static boolean removeFile(String path) {
        removeEntry(allAudios, path);
        removeEntry(filteredAudios, path);
        // The boolean comes from files alone; the two entry lists are pruned either way.
        return files.remove(path);
    }

    private static void removeEntry(ArrayList<AudioEntry> list, String path) {
        Iterator<AudioEntry> iterator = list.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().path.equals(path)) iterator.remove();
        }
    }
}
