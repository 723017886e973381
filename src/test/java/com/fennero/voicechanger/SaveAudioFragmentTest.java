/*
 * Fills the recording folder with three saved files, opens the saved-audio tab at position 0 and
 * exercises its player and the option dialog each file has. Playback state lives in the tab's
 * MediaPlayer and in the isPlaying flags of AudioRepository.audioFiles; the tests read both to
 * follow play, pause, skip and seek. The options lead to rename, delete, details, open, share, cut
 * and ringtone actions. The main looper is driven by hand, so each step is followed by idle() or
 * idleFor(), and timed updates happen only when the test advances the clock.
 */
package com.fennero.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gallanex.fragment.SaveAudioFragment;
import com.gallanex.util.AppPrefs;
import com.gallanex.util.AudioLibrary;
import com.gallanex.util.AudioRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import sgr.sghysdv.msdgr.R;

@RunWith(RobolectricTestRunner.class)
public class SaveAudioFragmentTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SaveAudioFragment tab;
    private File[] files;

    /** Three saved files: a and c of 5 s, b which the metadata reader can't read. */
    @Before
    public void openSavedAudio() throws Exception {
        // Empties storage before the files are written, so each test sees exactly a, b and c.
        TestApp.storage();
        files = new File[3];
        for (int i = 0; i < 3; i++) {
            // Each file holds 800 frames at 8000 Hz, a tenth of a second, but the shadow player is
            // told it lasts 5000 ms; only a and c get a metadata duration.
            files[i] = TestApp.writeWav(new File(TestApp.recordingDir(), "abc".charAt(i) + ".wav"), 800, 8000);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i].getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
            if (i != 1) ShadowMediaMetadataRetriever.addMetadata(files[i].getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        }
        controller = TestApp.launch();
        activity = controller.get();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).select();
        tab = (SaveAudioFragment) TestApp.page(activity, 0);
        // One looper pass so the list is filled before any row is read.
        TestApp.idleUntil(() -> true);
    }

    @After
    public void close() {
        // Tears the activity down so the next test launches a fresh one.
        controller.pause().stop().destroy();
    }

    private android.view.View row(int position) {
        RecyclerView list = (RecyclerView) tab.getView().findViewById(R.id.listSaveAudio);
        list.measure(0, 0);
        // Lays the list out so view holders exist; findViewHolderForAdapterPosition returns null
        // for a row that was never laid out.
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) tab.getView().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        tab.getView().findViewById(id).performClick();
    }

    @Test
    public void playbackPlaysPausesSkipsAndSeeks() {
        assertEquals("a.wav", ((TextView) row(0).findViewById(R.id.tvAudioName)).getText().toString());
        // The shown duration comes from the 5000 ms metadata value, written as minutes and
        // seconds.
        assertEquals("00:05", ((TextView) row(0).findViewById(R.id.tvAudioDuration)).getText().toString());
        row(0).performClick();
        assertTrue(tab.getMediaPlayer().isPlaying());
        assertEquals("00:05", text(R.id.tvEnd));
        // Advancing the looper clock by 2.1 s lets the tab's timed updates run, giving 00:02 and a
        // seek bar progress of 2, because the bar counts whole seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("00:02", text(R.id.tvTimeCurrent));
        assertEquals(2, ((SeekBar) tab.getView().findViewById(R.id.sbPlay)).getProgress());

        click(R.id.ivPlayAudio);
        // The play button toggles: one click pauses and shows the ic_pause_audio drawable, and the
        // next click resumes.
        assertFalse(tab.getMediaPlayer().isPlaying());
        assertEquals(R.drawable.ic_pause_audio, shadowOf(((ImageView) tab.getView().findViewById(R.id.ivPlayAudio)).getDrawable()).getCreatedFromResId());
        click(R.id.ivPlayAudio);
        assertTrue(tab.getMediaPlayer().isPlaying());
        // Resuming continues from 2100 ms, not from the start.
        assertEquals(2100, tab.getMediaPlayer().getCurrentPosition());

        // b can't be read, so next steps over it to c, and previous back to a.
        click(R.id.ivNextAudio);
        // Index 2 is c, and the player's data source must be c's path.
        assertTrue(AudioRepository.audioFiles.get(2).isPlaying);
        assertEquals(DataSource.toDataSource(files[2].getPath()), shadowOf(tab.getMediaPlayer()).getDataSource());
        click(R.id.ivBackAudio);
        // Back returns to a and clears c's playing flag, so only one file is marked as playing.
        assertTrue(AudioRepository.audioFiles.get(0).isPlaying);
        assertFalse(AudioRepository.audioFiles.get(2).isPlaying);

        SeekBar seekBar = (SeekBar) tab.getView().findViewById(R.id.sbPlay);
        // The listener is called directly, as if the user dragged the bar to 4; with progress in
        // seconds this seeks to 4000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4, true);
        // Drains the looper so the time label catches up with the seek.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, tab.getMediaPlayer().getCurrentPosition());
        assertEquals("00:04", text(R.id.tvTimeCurrent));
    }

    private android.view.View option(int id) throws Exception {
        TestApp.idleUntil(() -> true);
        // The options always open on row 0, which is file a, and the view is looked up in the
        // latest dialog.
        row(0).findViewById(R.id.ivOptions).performClick();
        TestApp.idleUntil(() -> true);
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void renameRenamesTheFileAndRefusesAnEmptyName() throws Exception {
        option(R.id.viewRename).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edtName)).setText("");
        rename.findViewById(R.id.viewOK).performClick();
        assertEquals(activity.getString(R.string.file_name_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(files[0].exists());

        option(R.id.viewRename).performClick();
        rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edtName)).setText("hello");
        rename.findViewById(R.id.viewOK).performClick();
        // The new name is given without an extension, and the file keeps .wav.
        File renamed = new File(TestApp.recordingDir(), "hello.wav");
        assertTrue(renamed.exists());
        assertFalse(files[0].exists());
        // Both the repository entry and the row text must follow the rename, at the same position.
        assertEquals(renamed.getPath(), AudioRepository.audioFiles.get(0).path);
        assertEquals("hello.wav", ((TextView) row(0).findViewById(R.id.tvAudioName)).getText().toString());
    }

    @Test
    public void deleteRemovesTheFileAfterTheConfirm() throws Exception {
        option(R.id.viewdele).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only the positive button deletes: the file goes from disk, from AudioRepository (which
        // shrinks from 3 to 2) and from AudioLibrary.files.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idleUntil(() -> true);
        assertFalse(files[0].exists());
        assertEquals(2, AudioRepository.audioFiles.size());
        assertFalse(AudioLibrary.files.contains(files[0].getPath()));
        assertEquals(activity.getString(R.string.delete_succes), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackPausedThenDeletedLeavesTheNextOneToPlay() throws Exception {
        row(0).performClick();
        // Plays a and then pauses it, so the file being deleted is a paused track.
        click(R.id.ivPlayAudio);
        option(R.id.viewdele).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idleUntil(() -> true);
        // Row 0 is now b, since a is gone.
        row(0).performClick();
        assertTrue(tab.getMediaPlayer().isPlaying());
        // b plays even though it has no metadata duration.
        assertEquals(DataSource.toDataSource(files[1].getPath()), shadowOf(tab.getMediaPlayer()).getDataSource());
    }

    @Test
    public void detailsAndTheOtherOptionsDoWhatTheySay() throws Exception {
        // Open is refused while a recording runs.
        AppPrefs.getPreferences(activity).edit().putBoolean("key_running_record", true).apply();
        // While the recording flag is set, Open must show the stop-recording toast instead of
        // starting anything.
        option(R.id.viewOpenFile).performClick();
        assertEquals(activity.getString(R.string.please_stop_recording), ShadowToast.getTextOfLatestToast());
        // Cleared again so the later Open goes through.
        AppPrefs.getPreferences(activity).edit().putBoolean("key_running_record", false).apply();

        option(R.id.viewDetails).performClick();
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        // Details reads 00:05 from a's metadata.
        assertEquals("Duration: 00:05", ((TextView) details.findViewById(R.id.tvDurationDetail)).getText().toString());
        assertEquals("Path: " + files[0].getPath(), ((TextView) details.findViewById(R.id.tvPathDetail)).getText().toString());

        option(R.id.viewOpenFile).performClick();
        // Open must start an ACTION_VIEW activity on a's path.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(files[0].getPath(), open.getData().getPath());

        option(R.id.viewShare).performClick();
        // Share goes through a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        option(R.id.viewCutAudio).performClick();
        // Cut audio opens a store details link.
        assertEquals("market://details?id=com.gallanex.audiocutter", shadowOf(activity).getNextStartedActivity().getDataString());

        // Registers MediaStoreProvider under the media store authority so the ringtone option's
        // insert reaches it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // With refuse set, insert returns null and the option must report failure.
        MediaStoreProvider.refuse = true;
        option(R.id.viewSetDefaultRingtones).performClick();
        assertEquals(activity.getString(R.string.setting_ringtone_failed), ShadowToast.getTextOfLatestToast());
        MediaStoreProvider.refuse = false;
        option(R.id.viewSetDefaultRingtones).performClick();
        // The inserted row must carry a's path and the ringtone flag.
        assertEquals(files[0].getPath(), MediaStoreProvider.inserted.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(MediaStoreProvider.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The system ringtone setting must point at the URI the provider returned, which ends in
        // "/1".
        assertTrue(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE).endsWith("/1"));
        assertEquals(activity.getString(R.string.setting_ringtone_successful), ShadowToast.getTextOfLatestToast());

    }
}
