/*
 * Fills storage with three WAV files in two folders plus a text file, launches the app, opens the
 * audio tab at position 2 and checks the file list's search, tap-to-preview and edit actions. The
 * before-method sets the controller, activity, tab and list for each test. The after-method tears
 * the activity down and waits for any effect thread the edit screen started.
 */
package com.fennero.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.gallanex.fragment.OpenStudioFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import sgr.sghysdv.msdgr.R;

@RunWith(RobolectricTestRunner.class)
public class OpenStudioFragmentTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private OpenStudioFragment tab;
    private RecyclerView list;

    @Before
    public void openAudioTab() throws Exception {
        File storage = TestApp.storage();
        for (String name : new String[]{"Music/alpha.wav", "Music/beta.wav", "Download/alphabet.wav"}) {
            // Each file has 800 frames at 8000 Hz; the shadow player is told it lasts 100 ms with
            // no prepare delay, so a preview can open it.
            File file = TestApp.writeWav(new File(storage, name), 800, 8000);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        // Holds WAV bytes under a .txt name; the count of 3 below shows it stays off the list.
        TestApp.writeWav(new File(storage, "notes.txt"), 10, 8000);
        controller = TestApp.launch();
        activity = controller.get();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(2).select();
        tab = (OpenStudioFragment) TestApp.page(activity, 2);
        list = (RecyclerView) tab.getView().findViewById(R.id.listAvaiableAudio);
    }

    @After
    public void close() throws Exception {
        controller.pause().stop().destroy();
        // effectThread is static and may be left running by the edit screen; joining it for up to
        // 5 s keeps it from running into the next test.
        if (ResultActivity.effectThread != null) ResultActivity.effectThread.join(5000);
    }

    private android.view.View row(String name) {
        // A RecyclerView creates child rows only after it is measured and laid out; a 1000 by 2000
        // box is large enough for every row here.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvAudioName)).getText().toString().equals(name)) return row;
        }
        // Fails the test with the missing name rather than returning null.
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void searchNarrowsTheListAndTapPreviews() throws Exception {
        assertEquals(3, list.getAdapter().getItemCount());
        EditText search = (EditText) tab.getView().findViewById(R.id.edtSearch);
        search.setText("ALPHA");
        // "ALPHA" still matches alpha.wav and alphabet.wav, so the search ignores case; beta.wav
        // drops out.
        assertEquals(2, list.getAdapter().getItemCount());
        // Clearing the search must bring back all three files.
        search.setText("");
        assertEquals(3, list.getAdapter().getItemCount());

        row("beta.wav").performClick();
        // The fragment's private player field is read by reflection to see that the tap started
        // playback.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(tab, "player")).isPlaying());
    }

    @Test
    public void editOpensTheVoiceChangeScreenOnTheFile() throws Exception {
        row("beta.wav").findViewById(R.id.ivEdit).performClick();
        // Editing puts the voice change screen into main_container in place of the home fragment,
        // which happens on the main looper.
        TestApp.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof ResultActivity);
        ResultActivity screen = (ResultActivity) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertEquals("beta.wav", ((TextView) screen.getView().findViewById(R.id.tvNameDetail)).getText().toString());
    }
}
