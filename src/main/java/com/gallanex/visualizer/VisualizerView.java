/*
 * Keeps the last sample array it was handed and, on each draw, joins consecutive samples with
 * lines across the full width, centred vertically.
 */
package com.gallanex.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import sgr.sghysdv.msdgr.R;

/**
 * Draws the last waveform it was given, one line across its width.
 */
public class VisualizerView extends View {
    private final Paint paint = new Paint();
    private double[] waveform;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets up the paint and clears the old waveform, so a new recording starts from a blank view.
     */
    public void start() {
        paint.setColor(ContextCompat.getColor(getContext(), R.color.orange));
        paint.setStrokeWidth(2);
        waveform = null;
        invalidate();
    }

    public void setWaveform(double[] samples) {
        waveform = samples;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (waveform == null || waveform.length < 2) return;
        float middle = getHeight() / 2f;
        // With n samples there are n-1 gaps: 501 samples over 1000 pixels give a step of 2, with
        // the last point at the right edge.
        float step = (float) getWidth() / (waveform.length - 1);
        for (int i = 1; i < waveform.length; i++) {
            canvas.drawLine((i - 1) * step, middle - (float) waveform[i - 1] * middle,
                    i * step, middle - (float) waveform[i] * middle, paint);
        }
    }
}
