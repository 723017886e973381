/*
 * Lists audio entries from AudioLibrary, filters them by the search text and plays a preview of
 * the tapped one through a single MediaPlayer. The player is created in init, reset by
 * stopPlayback before each new preview, on stop and when HomeFragment switches tab, and released
 * when the view goes away. Asking to edit an entry stops playback and opens ResultActivity in the
 * main container with the file path in its arguments.
 */
package com.gallanex.fragment;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fennero.voicechanger.ResultActivity;
import com.gallanex.adapter.AudioListAdapter;
import com.gallanex.model.AudioEntry;
import com.gallanex.util.ActivityTracker;
import com.gallanex.util.AudioLibrary;
import com.gallanex.util.Logger;

import java.util.ArrayList;

import sgr.sghysdv.msdgr.R;

public class OpenStudioFragment extends BaseFragment implements AudioListAdapter.AudioItemListener {

    private AudioListAdapter audioAdapter;
    private RecyclerView audioList;
    private AudioEntry      selectedAudio;
    private EditText        searchInput;
    private int             selectedPosition;
    private MediaPlayer     player;

    public OpenStudioFragment() {

    }

    public static OpenStudioFragment newInstance() {
        return new OpenStudioFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_open_studio, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void init() {
        player = new MediaPlayer();
        searchInput = (EditText) findViewById(R.id.edtSearch);

        audioList = (RecyclerView) findViewById(R.id.listAvaiableAudio);
        audioAdapter = new AudioListAdapter(getContext());
        audioAdapter.setListener(this);
        LinearLayoutManager lm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        audioList.setLayoutManager(lm);
        audioList.setAdapter(audioAdapter);
        setupSearch();
    }

    @Override
    public void onResume() {
        super.onResume();


    }
    private void setupSearch() {
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on each keystroke using the whole current text.
                filterAudio(searchInput.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Case-insensitive substring match over allAudios: "ab" keeps "My Abc" but not "Bass"; an
     * empty keyword keeps every entry.
     */
    private void filterAudio(String keyWord) {
        ArrayList<AudioEntry> filteredList = new ArrayList<>();
        for (AudioEntry item :
                AudioLibrary.allAudios) {
            if (item.name.toLowerCase().contains(keyWord.toLowerCase())) {
                filteredList.add(item);
            }
        }
        // Replaces the shared filtered list with a new one rather than editing it, then redraws
        // and jumps to the top, since earlier positions may no longer exist.
        AudioLibrary.filteredAudios = filteredList;
        audioAdapter.notifyDataSetChanged();

        audioList.scrollToPosition(0);
    }

    @Override
    public void onItemClicked(int pos) {
        if (AudioLibrary.filteredAudios != null) {
            // pos indexes filteredAudios, the filtered list, not allAudios.
            selectedPosition = pos;
            selectedAudio = AudioLibrary.filteredAudios.get(selectedPosition);

            if (selectedAudio.path != null) {
                playPreview(selectedAudio.path);
            }
        }
    }

    @Override
    public void onEditRequested(String path) {
        ActivityTracker.track(getActivity());

        // Stops the preview before leaving so it does not play under the next screen.
        stopPlayback();
        ResultActivity resultFragment = ResultActivity.newInstance();

        Bundle args = new Bundle();
        args.putString("key_path_file_change_voice", path);
        resultFragment.setArguments(args);
        // Added on top with a back-stack entry, so Back returns here.
        addMainFragment(resultFragment);

    }

    private void playPreview(String path) {
        Logger.log("PLAYAVAIABLEEEEEEE " + path);
        // A used player must be reset to idle before setDataSource accepts a new file.
        stopPlayback();

        try {
            if (player != null) {
                player.setDataSource(path);
                // Prepares synchronously; on any failure the error is printed and nothing plays.
                player.prepare();
                player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops sound when the screen is no longer visible; the player is kept for reuse.
        stopPlayback();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // init() makes a new player for each view, so this view's player is released here.
        player.release();
        player = null;
    }

    public void stopPlayback() {
        // Null after onDestroyView; the check lets HomeFragment call this even then.
        if (player != null) {
            player.stop();
            // Reset after stop returns the player to idle, ready for the next setDataSource.
            player.reset();
        }
    }

    public AudioListAdapter getAudioAdapter() {
        return audioAdapter;
    }
}
