/*
 * Opens the voice change screen on a one-second 8000 Hz WAV through the audio tab's edit request.
 * It checks effect preview, saving, the message for a save that already exists, cancelling a save,
 * and saving a file that isn't WAV. A save shows a ProgressDialog while the static effectThread
 * does the work. Tests wait on dialogs and files through TestApp.idleUntil, and the after-method
 * joins that thread so it does not outlive the activity.
 */
package com.fennero.voicechanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.gallanex.fragment.OpenStudioFragment;
import com.gallanex.util.AudioRepository;
import com.gallanex.util.EffectConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

import sgr.sghysdv.msdgr.R;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
    private static final int RATE = 8000;
    private ActivityController<MainActivity> controller;
    private File input;
    private ResultActivity screen;

    @Before
    public void openVoiceChange() throws Exception {
        // RATE frames at RATE Hz: 8000 samples, one second of audio.
        input = TestApp.writeWav(new File(TestApp.storage(), "Music/voice.wav"), RATE, RATE);
        controller = TestApp.launch();
        open(input);
    }

    private void open(File file) throws Exception {
        ((OpenStudioFragment) TestApp.page(controller.get(), 2)).onEditRequested(file.getPath());
        // Runs the main looper once so the new fragment is in main_container.
        TestApp.idleUntil(() -> true);
        screen = (ResultActivity) controller.get().getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    @After
    public void closeVoiceChange() throws Exception {
        controller.pause().stop().destroy();
        // Waits up to 5 s for the static effect thread so it does not run into the next test.
        ResultActivity.effectThread.join(5000);
    }

    private RecyclerView effectList() {
        RecyclerView list = (RecyclerView) screen.getView().findViewById(R.id.listTypeVoice);
        list.measure(0, 0);
        // Lays the list out so view holders exist for findViewHolderForAdapterPosition.
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private File savedFile(int effect, String fileSavePath) {
        // Builds the expected output name by putting "_" and the effect's name before ".mp3":
        // "x.mp3" with effect name "E" gives "x_E.mp3".
        return new File(fileSavePath.replace(".mp3", "_" + EffectConfig.effectNames[effect] + ".mp3"));
    }

    @Test
    public void previewPlaysTheEffectAndClearsTheSelectionWhenItEnds() throws Exception {
        assertEquals("voice.wav", ((TextView) screen.getView().findViewById(R.id.tvNameDetail)).getText().toString());
        assertEquals(EffectConfig.effectNames.length, effectList().getAdapter().getItemCount());
        // Clicking row 3 starts its preview and must mark that effect selected at once.
        effectList().findViewHolderForAdapterPosition(3).itemView.performClick();
        assertTrue(EffectConfig.effects.get(3).selected);
        // The flag clears only after the preview ends, so this wait covers the whole playback.
        TestApp.idleUntil(() -> !EffectConfig.effects.get(3).selected);
    }

    @Test
    public void saveWritesTheChangedVoiceOnceAndSaysWhenItExists() throws Exception {
        String fileSavePath = ReflectionHelpers.getField(screen, "fileSavePath");
        File saved = savedFile(1, fileSavePath);
        effectList().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivSaveEffect).performClick();
        // The save shows a progress dialog at once, before any output exists.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Waits for the file and then for the dialog to close; the toast is checked only after
        // both.
        TestApp.idleUntil(saved::exists);
        TestApp.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(saved.getPath()));

        // High reads the input 1.5 times as fast: frame i of the output is frame 1.5 i of the input.
        short[] in = TestApp.readWavSamples(input);
        short[] out = TestApp.readWavSamples(saved);
        // 8000 input frames give 8000 * 2 / 3 = 5333 output frames, and out[3] must equal in[4],
        // since 3 * 3 / 2 = 4 in integer division.
        assertEquals(in.length * 2 / 3, out.length);
        for (int i = 0; i < out.length; i++) {
            assertEquals(in[i * 3 / 2], out[i]);
        }
        // The saved file must also be added to the shared audio list.
        assertTrue(AudioRepository.audioFiles.stream().anyMatch(f -> f.path.equals(saved.getPath())));
        // No file named after the save path with "_.wav" in place of ".mp3" may remain.
        assertFalse(new File(fileSavePath.replace(".mp3", "_.wav")).exists());

        // Saving the same effect again must not rewrite the file; the toast must say that it
        // exists.
        effectList().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivSaveEffect).performClick();
        TestApp.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(screen.getString(R.string.file_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelStopsTheSaveAndRemovesThePartialFile() throws Exception {
        String fileSavePath = ReflectionHelpers.getField(screen, "fileSavePath");
        effectList().findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.ivSaveEffect).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Waits until progress is above zero, so the cancel lands in the middle of a save.
        TestApp.idleUntil(() -> progress.getProgress() > 0);
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        File[] left = TestApp.recordingDir().listFiles();
        // Neither the partial output nor any other file may remain in the recording folder.
        assertEquals("[]", Arrays.toString(left));
        assertFalse(savedFile(4, fileSavePath).exists());
    }

    @Test
    public void aSaveOfAnUnreadableInputEndsOnCancel() throws Exception {
        // Leaves the first screen and waits for its effect thread, so the next open starts with no
        // work running.
        controller.get().onBackPressed();
        TestApp.idleUntil(() -> true);
        ResultActivity.effectThread.join(5000);
        File song = new File(input.getParentFile(), "song.mp3");
        // Text bytes under an .mp3 name, which can't be read as WAV audio.
        java.nio.file.Files.write(song.toPath(), "not a wav".getBytes());
        open(song);
        effectList().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivSaveEffect).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Waits until the work reports that it is no longer running, so the cancel meets a save
        // that has already failed.
        TestApp.idleUntil(() -> !ResultActivity.libIsRunning);
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The failed save must leave nothing in the recording folder.
        assertEquals("[]", Arrays.toString(TestApp.recordingDir().listFiles()));
    }
}
