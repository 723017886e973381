package com.gallanex.model;

/**
 * A saved file of the app's folder, as the saved-audio tab shows it.
 */
public class AudioFile {
    public long id;
    public String name;
    public String path;
    public String size;
    public String createTime;
    public String durationText;
    public long durationMillis;
    public boolean isPlaying;
    public boolean selected;
    // Set when the file can't be read, so next and previous step over it.
    public boolean skipped;
}
