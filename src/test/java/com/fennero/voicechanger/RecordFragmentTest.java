/*
 * Drives the home screen's record button against Robolectric's AudioRecord shadow. One test feeds
 * a counting microphone and checks that the saved WAV holds exactly those samples. One posts a
 * message to the recorder's handler after the activity is gone, and one makes every read fail.
 * Each test supplies its own audio source, clears storage and launches the activity; the
 * after-method removes the source and waits for a leftover effect thread.
 */
package com.fennero.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;


import com.gallanex.fragment.RecordFragment;
import com.gallanex.util.AppPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import sgr.sghysdv.msdgr.R;

@RunWith(RobolectricTestRunner.class)
public class RecordFragmentTest {
    private ActivityController<MainActivity> controller;

    @After
    public void close() throws Exception {
        // The shadow keeps the source in a static field; clearing it keeps one test's microphone
        // out of the next.
        ShadowAudioRecord.clearSource();
        controller.pause().stop().destroy();
        if (ResultActivity.effectThread != null) ResultActivity.effectThread.join(5000);
    }

    @Test
    public void recordingOpensTheVoiceChangeScreenOnTheNewFile() throws Exception {
        // The microphone: a rising count, paced like a real one.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The count carries across reads, so each buffer continues the sequence; the short
            // wraps from 32767 to -32768, which matches the (short) cast in the check.
            short next = 0;

            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) audio[offset + i] = next++;
                try {
                    // Sleeps for the buffer's length at 44100 samples a second, so reads are paced
                    // as from a live device: 4410 samples take 100 ms.
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    // An interrupt ends the read with no samples.
                    return 0;
                }
                return size;
            }
        });
        TestApp.storage();
        controller = TestApp.launch();
        MainActivity activity = controller.get();
        ImageView record = (ImageView) activity.findViewById(R.id.ivRecord);
        TextView time = (TextView) activity.findViewById(R.id.tvTimeRecord);
        Object visualizer = activity.findViewById(R.id.visualizer_full);

        record.performClick();
        // The first click starts recording, and the button must then show the ic_btn_play
        // drawable.
        assertEquals(R.drawable.ic_btn_play, shadowOf(record.getDrawable()).getCreatedFromResId());
        // Waits until the timer leaves "00:00", so some audio has been read before stopping.
        TestApp.idleUntil(() -> !time.getText().toString().equals("00:00"));
        // The visualizer's private waveform field must be set once audio has arrived.
        assertNotNull(ReflectionHelpers.getField(visualizer, "waveform"));

        record.performClick();
        assertEquals(R.drawable.ic_btn_pause, shadowOf(record.getDrawable()).getCreatedFromResId());
        TestApp.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof ResultActivity);
        ResultActivity screen = (ResultActivity) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // One more pass of the main looper so the new screen's views hold their values.
        TestApp.idleUntil(() -> true);
        String name = ((TextView) screen.getView().findViewById(R.id.tvNameDetail)).getText().toString();
        // The screen's title is the recorded file's name inside the recording folder.
        File recorded = new File(TestApp.recordingDir(), name);
        short[] samples = TestApp.readWavSamples(recorded);
        assertNotEquals(0, samples.length);
        // Sample i must equal the i-th count from the source, so no buffer was dropped, repeated
        // or reordered from the first read on.
        for (int i = 0; i < samples.length; i++) {
            assertEquals((short) i, samples[i]);
        }
    }

    @Test
    public void aRecordingThatEndsAfterTheScreenIsGoneOpensNothing() throws Exception {
        TestApp.storage();
        controller = TestApp.launch();
        // The activity is fully destroyed before the message is sent.
        controller.pause().stop().destroy();
        // Sends message 9 with a path in the recording folder to the fragment's static handler,
        // then drains the main looper so it is handled with no screen present; the test passes if
        // neither this nor the relaunch throws.
        RecordFragment.handler.obtainMessage(9, TestApp.recordingDir() + "/a.wav").sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        controller = TestApp.launch();
    }

    @Test
    public void aRecordingThatCantRunResetsTheButton() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                // Every read fails, so the recording gets no audio.
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        TestApp.storage();
        controller = TestApp.launch();
        MainActivity activity = controller.get();
        ImageView record = (ImageView) activity.findViewById(R.id.ivRecord);
        record.performClick();
        // Reads the flag with a default of true, so a missing key keeps the wait going; the loop
        // ends only once the app stores false.
        TestApp.idleUntil(() -> !AppPrefs.getPreferences(activity).getBoolean("key_running_record", true));
        assertEquals(R.drawable.ic_btn_pause, shadowOf(record.getDrawable()).getCreatedFromResId());
        // No file may be left in the recording folder after the failed run.
        assertEquals(0, TestApp.recordingDir().list().length);
    }
}
