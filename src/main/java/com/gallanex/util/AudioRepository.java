/*
 * Reads the files of the recording folder into a static list of AudioFile with size, date and
 * duration, and offers the file operations the saved-audio screens use. load rebuilds the list and
 * scanFile appends to it; renameFile and deleteFile change the disk and the media store only, and
 * removeById drops a list item by its id.
 */
package com.gallanex.util;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.text.format.Formatter;

import com.gallanex.model.AudioFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * The saved files of the app's folder, shared by the saved-audio tab and its options sheet.
 */
public class AudioRepository {
    public static ArrayList<AudioFile> audioFiles;
    /**
     * Grows for the life of the process and load never resets it, so each id names one AudioFile
     * even across reloads.
     */
    private static long nextId = 0;

    public static void load(Context context) {
        audioFiles = new ArrayList<>();
        File[] files = new File(AppPaths.recordingDir).listFiles();
        if (files != null) {
            // File's natural order sorts by path; recordings are named by timestamp, so they come
            // oldest first.
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile()) audioFiles.add(readFile(context, file));
            }
        }
    }

    private static AudioFile readFile(Context context, File file) {
        AudioFile item = new AudioFile();
        item.id = nextId++;
        item.name = file.getName();
        item.path = file.getAbsolutePath();
        item.size = Formatter.formatShortFileSize(context, file.length());
        item.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(file.lastModified()));
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(item.path);
            // extractMetadata may return null, which parseLong rejects; any failure marks the file
            // skipped and leaves the duration at 0, shown as 00:00.
            item.durationMillis = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            item.skipped = true;
        }
        item.durationText = TimeFormatter.format(item.durationMillis);
        return item;
    }

    /** Adds a newly saved file to the list and to the media store. */
    public static void scanFile(Context context, String path) {
        // Before load has run the list is null and only the media store is told.
        if (audioFiles != null) audioFiles.add(readFile(context, new File(path)));
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /** The path less its extension. */
    public static String getBaseName(String path) {
        int dot = path.lastIndexOf('.');
        // For /dir/a.wav this gives /dir/a; a path with no dot comes back whole.
        return dot < 0 ? path : path.substring(0, dot);
    }

    /** The extension of the path, which a new name keeps. */
    public static String getRenamePath(String path) {
        // For a.wav this gives wav; with no dot lastIndexOf is -1, so the whole path comes back.
        return path.substring(path.lastIndexOf('.') + 1);
    }

    public static void markPlaying(int position) {
        for (AudioFile item : audioFiles) {
            item.isPlaying = false;
        }
        markSelected(position);
    }

    public static void markSelected(int position) {
        for (int i = 0; i < audioFiles.size(); i++) {
            // An out-of-range position, such as -1, leaves no item selected.
            audioFiles.get(i).selected = i == position;
        }
    }

    public static void preparePlayer(MediaPlayer player, String path) {
        try {
            // reset lets a new source be set whatever state the player was in; on failure the
            // error is logged and the player is left unstarted.
            player.reset();
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Logger.log("preparePlayer failed: " + path + " " + e);
        }
    }

    public static void renameFile(Context context, String newName, AudioFile item) {
        File renamed = new File(AppPaths.recordingDir, newName);
        if (new File(item.path).renameTo(renamed)) {
            // Both paths are scanned so the media store drops the old entry and adds the new one.
            MediaScannerConnection.scanFile(context, new String[]{item.path, renamed.getPath()}, null, null);
        }
    }

    public static void deleteFile(Context context, String path) {
        if (new File(path).delete()) {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
    }

    public static void removeById(long id) {
        Iterator<AudioFile> iterator = audioFiles.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().id == id) iterator.remove();
        }
    }
}
