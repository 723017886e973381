/*
 * Lists saved recordings from the static AudioRepository.audioFiles and plays them in a bottom
 * player bar with a seek bar. Picking a row, or using back and next, calls playItem() on one
 * shared MediaPlayer. A Handler runnable then moves the seek bar and time label once per second.
 * The options dialog sends rename and delete back here. Those update the files, the repository and
 * AudioLibrary, then redraw this list and the studio list in HomeFragment. currentIndex, paused,
 * progress and the current item's isPlaying together decide whether a play starts fresh, resumes
 * or does nothing.
 */
package com.gallanex.fragment;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gallanex.adapter.AudioListAdapter2;
import com.gallanex.model.AudioFile;
import com.gallanex.customview.ToastHelper;
import com.gallanex.util.AppPaths;
import com.gallanex.util.AudioLibrary;
import com.gallanex.util.AudioRepository;
import com.gallanex.util.Logger;
import com.gallanex.util.TimeFormatter;

import java.io.File;

import sgr.sghysdv.msdgr.R;

public class SaveAudioFragment extends BaseFragment implements AudioListAdapter2.AudioActionListener, FileOptionsDialogFragment.FileActionListener {

    private RecyclerView audioList;
    private AudioListAdapter2 adapter;
    private AudioFile currentItem;
    private MediaPlayer mediaPlayer;
    private FileOptionsDialogFragment optionsDialog;
    private AppCompatSeekBar seekBar;
    /**
     * Playback position in whole seconds. It drives the seek bar, whose max is the track length in
     * seconds, and is multiplied by 1000 for seekTo.
     */
    private int progress;
    /**
     * Track length in whole seconds, truncated from durationMillis: 65400 ms gives 65. It is
     * static, so every instance shares it.
     */
    private static long durationSeconds = 0;
    private TextView endTimeText, currentTimeText;
    private View bottomView;
    /**
     * Set by pauseAudio(). It makes playItem() resume the prepared player instead of preparing the
     * file again. Choosing another row, back, next or stop clears it.
     */
    private boolean paused;
    private AppCompatImageView playButton;
    /**
     * Index into AudioRepository.audioFiles of the row in the bottom player. It starts at 0, and
     * onDelete keeps it in step when rows are removed.
     */
    private int currentIndex;
    private Handler handler;
    private Runnable progressUpdater;
    private FragmentManager.OnBackStackChangedListener backStackListener;

    public static SaveAudioFragment newInstance() {
        return new SaveAudioFragment();
    }

    /**
     * Needs the inflated view. Wires the three player buttons, tints the seek bar orange and
     * attaches the list adapter with this fragment as its listener.
     */
    @SuppressLint("NewApi")
    @Override
    public void init() {
        mediaPlayer = new MediaPlayer();
        setupOptionsDialog();
        findViewById(R.id.ivBackAudio).setOnClickListener(this);
        findViewById(R.id.ivNextAudio).setOnClickListener(this);
        findViewById(R.id.ivPlayAudio).setOnClickListener(this);
        seekBar = (AppCompatSeekBar) findViewById(R.id.sbPlay);
        seekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.orange), PorterDuff.Mode.SRC_IN);
        seekBar.getThumb().setColorFilter(ContextCompat.getColor(getContext(), R.color.orange), PorterDuff.Mode.SRC_IN);

        bottomView = findViewById(R.id.viewBottom);
        playButton = (AppCompatImageView) findViewById(R.id.ivPlayAudio);
        currentTimeText = (TextView) findViewById(R.id.tvTimeCurrent);
        endTimeText = (TextView) findViewById(R.id.tvEnd);

        audioList = (RecyclerView) findViewById(R.id.listSaveAudio);
        adapter = new AudioListAdapter2(getContext());
        adapter.setActionListener(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        audioList.setLayoutManager(linearLayoutManager);
        audioList.setAdapter(adapter);

        // When the back stack empties and the main fragment is a HomeFragment, the list is redrawn
        // so it reflects the current contents of the shared audioFiles list.
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getActivity() != null && getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    Fragment mainFragment = getMainFragment();
                    Logger.log("onBACKKKKKKKKKKKKKKK " + (mainFragment instanceof HomeFragment));
                    if (mainFragment != null) {
                        if (mainFragment instanceof HomeFragment) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        };
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int pro, boolean fromUser) {
                // Only user drags seek the player. The timer's setProgress calls arrive with
                // fromUser false, so they never loop back into seekTo. A drag to 12 becomes
                // seekTo(12000).
                if (mediaPlayer != null && fromUser) {
                    progress = pro;
                    mediaPlayer.seekTo(progress * 1000);
                    currentTimeText.setText(TimeFormatter.formatSeconds(progress));
                    Logger.log("SEEKBARRRRRRRRRRR " + pro);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void setupOptionsDialog() {
        optionsDialog = FileOptionsDialogFragment.newInstance();
        optionsDialog.setFileListener(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_save_audio, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The dialog object is reused and is only shown when not already added, so a second tap does
     * not show it twice. The row position travels in key_pos_audio for the rename and delete
     * callbacks.
     */
    @Override
    public void showOptions(int position) {
        Logger.log("POSITIO " + position);
        if (!optionsDialog.isAdded()) {
            Bundle bundle = new Bundle(position);
            bundle.putInt("key_pos_audio", position);
            optionsDialog.setArguments(bundle);
            optionsDialog.show(getActivity().getSupportFragmentManager(), optionsDialog.getTag());
        }
    }

    /**
     * Choosing a different row clears paused, so the new file is prepared from the start. Tapping
     * the same row while paused resumes it.
     */
    @Override
    public void onItemSelected(int position) {
        if (currentIndex != position) {
            paused = false;
        }
        currentIndex = position;
        playItem(position);
    }

    /**
     * Does nothing if the row is already playing. Otherwise it stops any running timer and marks
     * the row in the repository. It then prepares the file from 00:00, or resumes the existing
     * player at the kept progress if paused. Finally it sets the seek bar range to the track's
     * seconds and restarts the timer.
     */
    private void playItem(int position) {
        if (AudioRepository.audioFiles == null) {
            return;
        }
        bottomView.setVisibility(View.VISIBLE);
        currentItem = AudioRepository.audioFiles.get(position);
        Logger.log("PAUSUUUU " + currentItem.isPlaying + " " + paused + " " + currentIndex + " " + position);
        if (!currentItem.isPlaying) {
            stopProgressTimer();
            AudioRepository.markPlaying(position);
            // Set after stopProgressTimer(), which clears isPlaying on the current item.
            currentItem.isPlaying = true;
            playButton.setImageResource(R.drawable.ic_play_audio);
            endTimeText.setText(currentItem.durationText);
            durationSeconds = currentItem.durationMillis / 1000;
            if (!paused) {
                currentTimeText.setText("00:00");
                progress = 0;
                AudioRepository.preparePlayer(mediaPlayer, currentItem.path);
            } else {
                mediaPlayer.start();
                paused = false;
            }
            seekBar.setProgress(progress);
            seekBar.setMax((int) durationSeconds);
            startProgressTimer();
        }
    }

    /**
     * Keeps progress and sets paused, so the next playItem() resumes instead of preparing again.
     */
    public void pauseAudio() {
        if (mediaPlayer == null || currentItem == null) {
            return;
        }
        paused = true;
        mediaPlayer.pause();
        stopProgressTimer();
        currentItem.isPlaying = false;
        playButton.setImageResource(R.drawable.ic_pause_audio);
    }

    /**
     * Stops the player without releasing it. Because paused is cleared, the next play prepares the
     * file from the start.
     */
    public void stopAudio() {
        if (mediaPlayer == null) {
            return;
        }
        paused = false;
        mediaPlayer.stop();
        stopProgressTimer();
        currentTimeText.setText("00:00");
        seekBar.setProgress(0);
        playButton.setImageResource(R.drawable.ic_pause_audio);
    }

    /**
     * An empty new name only shows a toast. Otherwise the full name is the name, a dot and the
     * extension: "voice" and "mp3" give "voice.mp3". renameFile runs before the item changes, so
     * it still sees the old name and path; the path is then rebuilt under AppPaths.recordingDir.
     */
    @Override
    public void onRename(String newName, String extension, int position) {
        if (AudioRepository.audioFiles != null && !newName.equals("")) {
            String fullName = newName + "." + extension;
            AudioFile item = AudioRepository.audioFiles.get(position);
            Logger.log("LOADDDDDDDDDDD\u0110 reanem " + item.path);
            AudioRepository.renameFile(getContext(), fullName, item);
            item.name = fullName;
            item.path = AppPaths.recordingDir + File.separator + item.name;
            adapter.notifyDataSetChanged();
            ToastHelper.show(getContext(), getString(R.string.rename_file_successfully));
        } else {
            Logger.log("LOADDDDDDDDDDD\u0110  empty  ");
            ToastHelper.show(getContext(), getString(R.string.file_name_empty));
        }
    }

    @Override
    public void onDelete(int position) {
        if (AudioRepository.audioFiles == null) {
            return;
        }
        // The item is read before it is removed from the list, so its path and id stay available
        // for deleteFile, removeById and AudioLibrary.removeFile.
        AudioFile item = AudioRepository.audioFiles.get(position);
        AudioRepository.deleteFile(getContext(), item.path);
        AudioRepository.audioFiles.remove(position);
        AudioRepository.removeById(item.id);
        adapter.notifyDataSetChanged();
        bottomView.setVisibility(View.GONE);
        // Playback is stopped only when the deleted row is the current one, and the stopped
        // player is prepared again on the next play; a row deleted above it moves the index up.
        // The bottom bar is hidden either way.
        if (currentIndex == position) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
            paused = false;
            stopProgressTimer();
        } else if (position < currentIndex) {
            currentIndex--;
        }

        Logger.log("HANLLEELELEL 00 " + AudioLibrary.files.size());
        boolean result = AudioLibrary.removeFile(item.path);
        Logger.log("HANLLEELELEL 11 " + result + " " + item.path + " " + AudioLibrary.files.size());
        // AudioLibrary keeps its own file list and removes by path. The studio list is redrawn
        // only when that removal succeeded.
        if (result) {
            refreshRecordList();
        }
        ToastHelper.show(getContext(), getString(R.string.delete_succes));
    }

    /**
     * Finds the OpenStudioFragment at index 2 of the HomeFragment and redraws its list. If any
     * fragment along the way is missing or of another type, nothing happens.
     */
    private void refreshRecordList() {
        Fragment mainFragment = getMainFragment();
        Logger.log("HANLLEELELEL 11 ");
        if (mainFragment != null) {
            if (mainFragment instanceof HomeFragment) {
                Fragment fragment = ((HomeFragment) mainFragment).getFragmentAt(2);
                if (fragment != null) {
                    if (fragment instanceof OpenStudioFragment) {
                        ((OpenStudioFragment) fragment).getAudioAdapter().notifyDataSetChanged();
                        Logger.log("HANLLEELELEL 22 " + ((OpenStudioFragment) fragment).getAudioAdapter());
                    }
                }
            }
        }
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ivBackAudio:
                playPrevious();
                break;
            case R.id.ivPlayAudio:
                // Play toggles on the current row's isPlaying flag: it starts or resumes the row
                // at currentIndex, or pauses it.
                if (!currentItem.isPlaying) {
                    playItem(currentIndex);
                } else {
                    pauseAudio();
                }
                break;
            case R.id.ivNextAudio:
                playNext();
                break;
        }
    }

    /**
     * Does nothing at index 0. Otherwise it moves back one row and steps over a single skipped
     * row. From 3 with row 2 skipped, it lands on 1. If the skipped row is index 0, it goes back
     * to 1 instead, so it returns to the row it came from. paused is cleared so the target is
     * prepared from the start.
     */
    private void playPrevious() {
        if (AudioRepository.audioFiles == null) {
            return;
        }

        if (currentIndex - 1 >= 0) {
            currentIndex--;
            AudioFile previousItem = AudioRepository.audioFiles.get(currentIndex);
            if (previousItem.skipped && currentIndex - 1 >= 0) {
                currentIndex--;
            } else if (previousItem.skipped && currentIndex - 1 < 0) {
                currentIndex++;
            }
            AudioRepository.markSelected(currentIndex);
            adapter.notifyDataSetChanged();
            paused = false;
            Logger.log("BACKAUDIOOOOOO " + currentIndex);
            playItem(currentIndex);
        }

    }

    /**
     * Does nothing at the last row. Otherwise it moves forward one row and steps over a single
     * skipped row. With 5 rows, from 1 with row 2 skipped, it lands on 3. If the skipped row is
     * the last one, it goes back to the row it came from. paused is cleared so the target is
     * prepared from the start.
     */
    private void playNext() {
        if (AudioRepository.audioFiles == null) {
            return;
        }
        if (currentIndex + 1 < AudioRepository.audioFiles.size()) {
            currentIndex++;
            AudioFile nextItem = AudioRepository.audioFiles.get(currentIndex);
            if (nextItem.skipped && currentIndex + 1 < AudioRepository.audioFiles.size()) {
                currentIndex++;
            } else if (nextItem.skipped && currentIndex + 1 >= AudioRepository.audioFiles.size()) {
                currentIndex--;
            }
            AudioRepository.markSelected(currentIndex);
            adapter.notifyDataSetChanged();
            paused = false;

            playItem(currentIndex);
        }
    }

    // Advances the seek bar and elapsed time once per second until the end of the track.
    private void startProgressTimer() {
        // playItem() calls stopProgressTimer() first, so the previous runnable is removed from the
        // old handler before these fields are replaced.
        handler = new Handler();
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                progress++;
                seekBar.setProgress(progress);
                currentTimeText.setText(TimeFormatter.formatSeconds(progress));
                Logger.log("TIMEEEEEEEEEEEEEE " + progress);
                // When progress reaches the track length, the next tick comes after 250 ms instead
                // of a second. That tick pushes progress past the length, resets the bar and ends
                // the timer. For a 65-second track: ticks at 1 to 65 s, then at 65.25 s progress
                // becomes 66. The one-second repost just made is then cancelled by
                // stopProgressTimer().
                if (progress == durationSeconds) {
                    handler.postDelayed(this, 250);
                } else {
                    handler.postDelayed(this, 1000);
                }
                if (progress > durationSeconds) {
                    playButton.setImageResource(R.drawable.ic_pause_audio);
                    seekBar.setProgress(0);
                    currentTimeText.setText("00:00");
                    stopProgressTimer();
                }
            }
        };
        handler.postDelayed(progressUpdater, 1000);
    }

    /**
     * Also clears the current item's isPlaying, so every stop path leaves the row marked not
     * playing. The player itself is left alone.
     */
    public void stopProgressTimer() {
        if (currentItem != null) {
            currentItem.isPlaying = false;
        }
        if (handler != null && progressUpdater != null) {
            handler.removeCallbacks(progressUpdater);
        }
    }

    /**
     * Playback stops whenever the fragment stops, so nothing keeps playing behind another screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopAudio();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // init() makes a new player and listener for each view, so this view's are let go here;
        // onStop() has already stopped the player.
        getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        mediaPlayer.release();
        mediaPlayer = null;
    }

    /**
     * When onDestroyView has already released the player and set it to null, the check skips a
     * second release. stopProgressTimer() still removes any pending tick.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        stopProgressTimer();
    }

    /**
     * Returns null between onDestroyView() and the next init().
     */
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

}
