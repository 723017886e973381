/*
 * Records on a background thread: samples go to the file after a reserved 44-byte header, each
 * buffer and the elapsed time go to the screen's handler, and at the end the header is written
 * from the sample count. stop only clears the flag, so the thread finishes the file after its
 * current read.
 */
package com.gallanex.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.gallanex.fragment.RecordFragment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the microphone into a WAV file (PCM 16-bit mono) of AppPaths.recordingDir, on a thread of
 * its own, and reports to RecordFragment.handler: 10 the samples read, 11 the elapsed ms, 9 the
 * finished file, and a message without obj when no file came of it.
 */
public class RecordController {
    private static final int SAMPLE_RATE = 44100;
    /**
     * Volatile so the recording thread sees the false that stop writes from another thread.
     */
    private static volatile boolean recording;

    public static void start(Context context) {
        recording = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "Record Thread").start();
    }

    public static void stop(Context context) {
        recording = false;
    }

    private static void record() {
        AudioRecord recorder = null;
        File file = null;
        RandomAccessFile out = null;
        try {
            // The size is in bytes; the short buffer below holds half as many samples, so one read
            // fills at most that many bytes.
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            recorder.startRecording();
            new File(AppPaths.recordingDir).mkdirs();
            String name = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault()).format(new Date()) + ".wav";
            file = new File(AppPaths.recordingDir, name);
            out = new RandomAccessFile(file, "rw");
            // Truncates a file left under the same name, which two recordings started within one
            // second share.
            out.setLength(0);
            // Placeholder for the header, whose sizes are known only once recording stops.
            out.write(new byte[44]);
            short[] buffer = new short[bufferSize / 2];
            long samples = 0;
            while (recording) {
                int read = recorder.read(buffer, 0, buffer.length);
                if (read < 0) throw new IllegalStateException("AudioRecord.read: " + read);
                ByteBuffer bytes = ByteBuffer.allocate(read * 2).order(ByteOrder.LITTLE_ENDIAN);
                bytes.asShortBuffer().put(buffer, 0, read);
                out.write(bytes.array());
                samples += read;
                double[] waveform = new double[read];
                for (int i = 0; i < read; i++) {
                    // Scales to the range -1 to just under 1 for the visualizer; -32768 becomes
                    // -1.
                    waveform[i] = buffer[i] / 32768.0;
                }
                post(10, waveform);
                // Elapsed ms from samples: 22050 samples at 44100 Hz give 500.
                post(11, samples * 1000 / SAMPLE_RATE);
            }
            recorder.stop();
            out.seek(0);
            // The data size is two bytes per mono sample: one second, 44100 samples, gives 88200.
            out.write(wavHeader(samples * 2));
            out.close();
            post(9, file.getAbsolutePath());
        } catch (Exception e) {
            Logger.log("record failed: " + e);
            recording = false;
            // No file comes of a failed recording: the partial one is removed.
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
            if (file != null) file.delete();
            post(0, null);
        } finally {
            if (recorder != null) recorder.release();
        }
    }

    private static byte[] wavHeader(long dataSize) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own field: 36 more header bytes plus the data,
        // 88236 for one second.
        header.put("RIFF".getBytes()).putInt((int) (36 + dataSize)).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
        // The byte rate is the sample rate times two bytes per frame, 88200; block align is 2 and
        // each sample has 16 bits.
        header.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt((int) dataSize);
        return header.array();
    }

    private static void post(int what, Object obj) {
        RecordFragment.handler.obtainMessage(what, obj).sendToTarget();
    }
}
