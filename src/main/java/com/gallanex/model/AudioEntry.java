package com.gallanex.model;

/**
 * An audio file found on the device's storage.
 */
public class AudioEntry {
    public String name;
    public String path;

    public AudioEntry(String name, String path) {
        this.name = name;
        this.path = path;
    }
}
