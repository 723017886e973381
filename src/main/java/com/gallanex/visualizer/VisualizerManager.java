/*
 * A lazily created single instance that holds the current visualizer view; samples sent while no
 * view is set, or after it is set to null, are dropped.
 */
package com.gallanex.visualizer;

/**
 * Hands the recorder's samples to the visualizer view on screen.
 */
public class VisualizerManager {
    private static VisualizerManager instance;
    private VisualizerView visualizer;

    public static VisualizerManager getInstance() {
        if (instance == null) instance = new VisualizerManager();
        return instance;
    }

    public void setVisualizer(VisualizerView visualizer) {
        this.visualizer = visualizer;
    }

    public void updateWaveform(double[] samples) {
        if (visualizer != null) visualizer.setWaveform(samples);
    }
}
