/*
 * Shows the record screen: a button that starts or stops recording, an elapsed-time label and a
 * live waveform view. A tap flips the flag "key_running_record" in shared preferences, calls
 * RecordController, and swaps the button image: ic_btn_play while recording, ic_btn_pause when
 * idle. Results come back through the static handler. Waveform samples go to VisualizerManager,
 * elapsed time goes to the label, and a finished file path opens ResultActivity on top of this
 * screen through addFragment(). init() must run before the handler can use any view.
 */
package com.gallanex.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennero.voicechanger.ResultActivity;
import com.gallanex.util.ActivityTracker;
import com.gallanex.util.AppPrefs;
import com.gallanex.util.Logger;
import com.gallanex.util.RecordController;
import com.gallanex.util.TimeFormatter;
import com.gallanex.visualizer.VisualizerManager;
import com.gallanex.visualizer.VisualizerView;

import sgr.sghysdv.msdgr.R;

public class RecordFragment extends BaseFragment {

    /**
     * These are static so the static handler below can reach them; init() assigns them and
     * onDestroyView() clears them, so a message that comes after the view is gone only clears the
     * saved flag.
     */
    private static AppCompatImageView recordButton;
    private static FragmentManager fragmentManager;
    private static SharedPreferences preferences;
    private static TextView timeText;

    // A message without payload means recording stopped; otherwise 9 carries the
    // finished file path, 10 waveform samples and 11 the elapsed time.
    @SuppressLint("HandlerLeak")
    public static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The flag is reset even when no view exists, because preferences is not cleared in
            // onDestroyView. The next init() then shows the idle image.
            if (msg.obj == null) {
                preferences.edit().putBoolean("key_running_record", false).apply();
                if (recordButton != null) recordButton.setImageResource(R.drawable.ic_btn_pause);
                return;
            }
            // Messages with a payload are dropped while no view exists, so the visualizer, the
            // time label and the fragment manager are only used after init() has set them.
            if (recordButton == null) return;

            switch (msg.what) {
                case 10:
                    VisualizerManager.getInstance().updateWaveform((double[]) msg.obj);
                    break;
                case 11:
                    // The elapsed time can arrive as any object whose string form is a long
                    // number; it is parsed before formatting.
                    timeText.setText(TimeFormatter.format(Long.parseLong(msg.obj.toString())));
                    break;

                case 9:
                    // The file path goes into the arguments under key_path_file_change_voice, and
                    // the new screen is stacked over this one.
                    ResultActivity resultFragment = ResultActivity.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putString("key_path_file_change_voice", msg.obj.toString());
                    resultFragment.setArguments(bundle);
                    addFragment(resultFragment);
                    break;
            }
        }
    };
    private VisualizerView visualizer;

    public static RecordFragment newInstance() {
        return new RecordFragment();
    }

    /**
     * Needs the inflated view, because findViewById reads from it. Fills the static fields the
     * handler relies on. It sets the button image from the saved flag, so a recording still
     * running when the view is rebuilt shows the running image.
     */
    @Override
    public void init() {
        fragmentManager = getActivity().getSupportFragmentManager();
        preferences = AppPrefs.getPreferences(getContext());

        timeText = (TextView) findViewById(R.id.tvTimeRecord);

        recordButton = (AppCompatImageView) findViewById(R.id.ivRecord);
        recordButton.setOnClickListener(this);
        preferences = getActivity().getSharedPreferences(AppPrefs.PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences.getBoolean("key_running_record", false)) {
            recordButton.setImageResource(R.drawable.ic_btn_play);
        } else {
            recordButton.setImageResource(R.drawable.ic_btn_pause);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_record, container, false);
        visualizer = (VisualizerView) rootView.findViewById(R.id.visualizer_full);
        VisualizerManager.getInstance().setVisualizer(visualizer);
        if (visualizer != null) {
            visualizer.start();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recordButton = null;
        fragmentManager = null;
        timeText = null;
        VisualizerManager.getInstance().setVisualizer(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("RECORDDDDDDDDDDD onResume");
        ActivityTracker.track(getActivity());
    }

    /**
     * The saved flag, not the controller, decides whether a tap starts or stops. The flag and
     * image change at once; a later payload-free handler message sets them back to idle when
     * recording ends.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ivRecord:
                if (!preferences.getBoolean("key_running_record", false)) {
                    RecordController.start(getContext());
                    preferences.edit().putBoolean("key_running_record", true).apply();
                    recordButton.setImageResource(R.drawable.ic_btn_play);
                } else {
                    RecordController.stop(getContext());
                    preferences.edit().putBoolean("key_running_record", false).apply();
                    recordButton.setImageResource(R.drawable.ic_btn_pause);
                }
                break;
        }
    }

    /**
     * Adds on top of main_container rather than replacing, with the class's simple name as the
     * back-stack entry, so Back returns to the record screen. The static fragmentManager must be
     * set, so this only works between init() and onDestroyView().
     */
    public static void addFragment(Fragment fragment) {
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_right_exit, R.anim.slide_right_enter, R.anim.slide_right_exit)
                .add(R.id.main_container, fragment).addToBackStack(fragment.getClass().getSimpleName()).commit();
    }
}
