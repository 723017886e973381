/*
 * Gives the tests one way to reset storage, launch MainActivity, reach its tab fragments and wait
 * on background work. It also writes and reads WAV files so audio can be compared sample by
 * sample. Storage is reset before launch so the app finds only the files a test writes. Tab
 * fragments are reached through the HomeFragment in main_container, and waits drain the main
 * looper in a loop while worker threads run in real time.
 */
package com.fennero.voicechanger;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.gallanex.fragment.HomeFragment;
import com.gallanex.util.AppPaths;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;

import sgr.sghysdv.msdgr.R;

/** Starts the app as a user would, and waits on its threads. */
class TestApp {
    static File recordingDir() {
        return new File(AppPaths.recordingDir);
    }

    /** Points the device's storage at the folder that AppPaths names, and empties it. */
    static File storage() {
        // The device storage is the parent of the recording folder, so the recording folder lies
        // inside it.
        File storage = recordingDir().getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // Clears everything under the storage folder, including files left by earlier tests, then
        // recreates the recording folder.
        deleteAll(storage);
        recordingDir().mkdirs();
        return storage;
    }

    static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void deleteAll(File dir) {
        File[] children = dir.listFiles();
        // listFiles returns null when dir is missing or is not a folder, which ends the recursion;
        // children are deleted bottom-up and dir itself is kept.
        if (children == null) return;
        for (File child : children) {
            deleteAll(child);
            child.delete();
        }
    }

    static HomeFragment home(MainActivity activity) {
        return (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    static Fragment page(MainActivity activity, int position) {
        // The tests use position 0 for the saved-audio tab and 2 for the audio file tab.
        return home(activity).getFragmentAt(position);
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is drained before the first check, so idleUntil(() -> true) is a single
            // drain.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The 10 ms sleep gives worker threads time to run; the deadline is checked only after
            // a failed condition, so a condition that holds at the last pass still passes.
            Thread.sleep(10);
        }
    }

    /** A mono PCM 16-bit WAV whose sample i is i * 7 % 20000 - 10000. */
    static File writeWav(File file, int frames, int rate) throws IOException {
        // A 44-byte header plus two bytes per frame: 800 frames make 1644 bytes.
        ByteBuffer bytes = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8 (36 + 1600 = 1636 for 800 frames); then come
        // PCM format 1, one channel, a byte rate of rate * 2, a block align of 2 and 16 bits per
        // sample.
        bytes.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(frames * 2);
        for (int i = 0; i < frames; i++) {
            // Sample 0 is -10000 and each step adds 7, wrapping after 20000: sample 3000 is 21000
            // % 20000 - 10000 = -9000.
            bytes.putShort((short) (i * 7 % 20000 - 10000));
        }
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes.array());
        out.close();
        return file;
    }

    static short[] readWavSamples(File file) throws IOException {
        ByteBuffer bytes = ByteBuffer.wrap(java.nio.file.Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Expects a 44-byte header with nothing after the data: 1644 bytes give 800 samples.
        short[] samples = new short[(bytes.capacity() - 44) / 2];
        bytes.position(44);
        bytes.asShortBuffer().get(samples);
        return samples;
    }
}
