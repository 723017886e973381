/*
 * Plays and saves one audio file with a chosen effect index through native methods backed by FMOD.
 * init reads the input path, picks a timestamped output path and starts a thread that hands both
 * paths to native main. The native side gets lifecycle changes through the setState methods.
 * Native code reports back through updateScreen, which moves the save progress and posts a message
 * that ResultHandler turns into renaming, cleanup and a list refresh. The static flags
 * creatingActivity and libIsRunning record whether the screen is still alive and whether a save is
 * still running.
 */
package com.fennero.voicechanger;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.gallanex.adapter.EffectAdapter;
import com.gallanex.customview.ToastHelper;
import com.gallanex.fragment.BaseFragment;
import com.gallanex.model.EffectItem;
import com.gallanex.util.AppPaths;
import com.gallanex.util.AudioRepository;
import com.gallanex.util.EffectConfig;
import com.gallanex.util.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.fmod.FMOD;

import sgr.sghysdv.msdgr.R;

public class ResultActivity extends BaseFragment implements
        EffectAdapter.EffectActionListener,
        Runnable{
    /**
     * The setState calls are made from init, onStart, onStop and onDestroy, in the same order as
     * the lifecycle.
     */
    private native void setStateCreate();
    private native void setStateStart();
    private native void setStateStop();
    private native void setStateDestroy();
    private native void main(String path, String outputPath);
    private native void playAudio(int indexEffect);
    private native void saveAudio(int indexEffect);
    private native void cancelDecoding();

    /**
     * Select the dialog mode in createSaveDialog; TYPE_CANCEL is also compared with the code that
     * native code passes to updateScreen.
     */
    private static final int TYPE_CANCEL = 0x1;
    private static int TYPE_SAVE = 0x0;
    /**
     * Replaced in init by the bundle value, which may be null; a null path leaves the name label
     * unset.
     */
    private String filePath = "inp";

    private String fileSavePath = "out";

    private static final String TAG = "FMOD";
    private EffectAdapter adapter;
    private RecyclerView mList;
    private ProgressDialog progressSave;
    private TextView tvNameFile;
    private int mIndexEffect = 0;
    /**
     * True from init until onDestroy; updateScreen uses it to choose between posting to the
     * handler and releasing the native side itself.
     */
    public static boolean creatingActivity = false;
    public static Thread effectThread;
    private Handler mHandler = null;
    /**
     * Set when a save starts, or when the screen stops while the save dialog is showing; cleared
     * on codes 1, 2 and 3. While it is true, onDestroy returns early and keeps the native side
     * alive.
     */
    public static boolean libIsRunning = false;

    static {
        // Loaded once when the class initializes, before any native method can be called.
        System.loadLibrary("fmod");
        System.loadLibrary("stlport_shared");
        System.loadLibrary("example");
    }
    public static ResultActivity newInstance() {
        return new ResultActivity();
    }

    @Override
    public void init() {
        if (getArguments() != null)
            filePath = getArguments().getString("key_path_file_change_voice");
        findViewById(R.id.ivBack).setOnClickListener(this);
        tvNameFile = (TextView) findViewById(R.id.tvNameDetail);
        mList = (RecyclerView) findViewById(R.id.listTypeVoice);
        adapter = new EffectAdapter(getContext());
        adapter.setListener(this);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mList.setLayoutManager(manager);
        mList.setAdapter(adapter);

        if (filePath != null) {
            // Shows the last path segment: /a/b/song.mp3 gives song.mp3.
            String[] arr = filePath.split("/");
            tvNameFile.setText(arr[arr.length - 1]);
        }

        // The flag, the output path and the handler are all set before the thread starts, because
        // native callbacks read them.
        creatingActivity = true;
        fileSavePath = createOutputFile();
        mHandler = new ResultHandler(this);

        //Khoi tao av
        FMOD.init(getContext());
        /* Start the decoding thread */
        effectThread = new Thread(this, "Effect Thread");
        effectThread.start();

        setStateCreate();
        initAdMob(getView());
    }

    /**
     * The banner is hidden when loading fails and made visible in the overridden a() callback.
     */
    private void initAdMob(View view){
        final AdView adView = (AdView) view.findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                adView.setVisibility(View.GONE);
            }
            @Override
            public void a() {
                super.a();
                adView.setVisibility(View.VISIBLE); }
        });
        AdRequest request = new AdRequest.Builder()
                .build();
        adView.loadAd(request);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_audio, container, false);
    }

    @Override
    public void onSelectTypeVoiceListener(int indexEffect) {
        // Picking an unselected effect marks it in the adapter, and tapping the selected one
        // clears its flag; both paths replay that index. If the effects list is null, nothing
        // happens.
        mIndexEffect = indexEffect;
        if (EffectConfig.effects != null) {
            EffectItem effectItem = EffectConfig.effects.get(indexEffect);
            if (!effectItem.selected) {
                adapter.setSelected(indexEffect);
                adapter.notifyDataSetChanged();
                playAudioByEffectIndex(mIndexEffect);
            } else {
                effectItem.selected = false;
                adapter.notifyDataSetChanged();
                playAudioByEffectIndex(mIndexEffect);
            }
        }
    }

    public void doneSelected() {
            if (creatingActivity)
                ToastHelper.show(getContext(), getString(R.string.voice_change_is_busy));
    }

    @Override
    public void onSaveTypeVoiceListener(int indexEffect) {
        mIndexEffect = indexEffect;
        saveAudioByEffectIndex(mIndexEffect);
    }

    /**
     * Creates the output directory if needed and returns an absolute path named after the current
     * time in the yyyy_MM_dd_HH_mm_ss.mp3 pattern.
     */
    private String createOutputFile() {
        String dirPath = AppPaths.OUTPUT_DIR;
        File dir = new File(dirPath);
        if (!dir.exists()) dir.mkdirs();

        String fileSave = createFileNameSave();
        File file = new File(dirPath, fileSave);

        return file.getAbsolutePath();
    }

    @Override
    public void onDestroy() {
        // Cleared first, so native callbacks that arrive later release the native side themselves
        // and post nothing to the handler.
        creatingActivity = false;
        // While a save is still running, this calls onResume and returns; updateScreen releases
        // the native state once the save reports code 1, 2 or 3.
        if (libIsRunning) {
            onResume();
            return;
        }
        if (progressSave != null) {
            progressSave.dismiss();
            progressSave = null;
        }
        // The native state is destroyed before FMOD is closed.
        setStateDestroy();
            FMOD.close();
        Logger.log("RESULLTLLTTL onDestroy ");
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        setStateStart();
    }

    @Override
    public void onStop() {
        // A save dialog still showing when the screen stops counts as a running save, so a later
        // onDestroy keeps the native side alive.
        if (progressSave != null && progressSave.isShowing()) {
            libIsRunning = true;
        }
        setStateStop();
        super.onStop();
    }

    /* Toan bo library xu ly o day */
    @Override
    public void run() {
        // Runs on effectThread: hands both paths to native main when the input exists; otherwise
        // it finishes the host activity.
        if ((new File(filePath)).exists()) {
            Logger.log("MAINNNNNNNNNNNNNNNNNNNN ");
            main(filePath, fileSavePath);
        } else
            getActivity().finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                getActivity().onBackPressed();
                break;
            default:
                break;
        }
    }

    public String createFileNameSave() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
        return sdf.format(new Date()) + ".mp3";
    }

    /**
     * Acts only when the input file still exists: opens the progress dialog, starts the native
     * save and marks the library as running until an end code arrives.
     */
    public void saveAudioByEffectIndex(int index) {
        if ((new File(filePath)).exists()) {
            createSaveDialog(TYPE_SAVE);
            saveAudio(index);
            libIsRunning = true;
        }
    }

    public void playAudioByEffectIndex(int index) {
        Logger.log("PATHHHHHHHHFILEE playyyy " + index);
        // Drops any queued code 4 refresh before playing, so a refresh queued earlier is not
        // delivered after the new choice.
        mHandler.removeMessages(4);
        playAudio(index);
    }


    /* Call back from c++ handle every process */
    public void updateScreen(int what, int arg1) {
        Log.d(TAG, "i1: " + what);
        Log.d(TAG, "i2: " + arg1);
        Logger.log("RESULLTLLTTL ", "" + arg1);
        if (progressSave != null) {
            if (arg1 > progressSave.getProgress()) {
                updateProgressDialog(arg1);
            }
        }
        if (arg1 >= 100 || what == TYPE_CANCEL) {
            Log.d(TAG, "id: " + what);
            Log.d(TAG, "DONE: " + arg1);
        }
        if (creatingActivity) {
            Message msg = mHandler.obtainMessage();
            msg.what = what;
            msg.arg1 = arg1;
            msg.sendToTarget();

            // Codes 1, 2 and 3 clear libIsRunning, so a later onDestroy releases the native side
            // normally.
            if (what == 1 || what == 2 || what == 3) {
                libIsRunning = false;
            }

        } else {
            // The screen is already gone: release the native state once the work has ended
            if (what == 1 || what == 2 || what == 3) {
                libIsRunning = false;
                setStateDestroy();
                FMOD.close();
            }
        }
    }

    public void updateProgressDialog(int progress) {
        if (progressSave != null) {
            if (progressSave.isShowing()) {
                progressSave.setProgress(progress);
            }
        }
    }

    public void dismissProgressDialog() {
        // Does nothing once the screen is being destroyed or when no dialog exists.
        if (creatingActivity && progressSave != null) {
            if (progressSave.isShowing()) {
                progressSave.dismiss();
                progressSave = null;
            }
        }
    }

    public void renameFileSave() {
        if (creatingActivity) {
            // Joins the base name, an underscore, the effect name and .mp3: if getBaseName returns
            // /out/x and the effect name is echo, the result is /out/x_echo.mp3. If a file with
            // that name already exists, it is left alone and the user is told.
            String newPathFile = AudioRepository.getBaseName(fileSavePath) + "_" + EffectConfig.effectNames[mIndexEffect] + ".mp3";
            if (!(new File(newPathFile)).exists()) {
                (new File(fileSavePath)).renameTo(new File(newPathFile));
                deleteOldFile();
                AudioRepository.scanFile(getContext(), newPathFile);
                ToastHelper.show(getContext(),getString(R.string.create_file_voice_change) + " " + newPathFile);
            } else {
                ToastHelper.show(getContext(),getString(R.string.file_exist));
            }
        }
    }

    public void deleteOldFile() {

        // Removes the base name plus _.wav, for example /out/x_.wav, when that file exists.
        String path = AudioRepository.getBaseName(fileSavePath) + "_.wav";
        File file = new File(path);
        Logger.log("FILEDELELLE 2 " + file.getPath() + " " + file.exists());
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * An inner class, so it also reaches the fragment's adapter directly.
     */
    class ResultHandler extends Handler {
        ResultActivity activity;

        ResultHandler(ResultActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // each case falls through to the next one
            switch (msg.what) {
                // Code 1 renames the file and then also runs the code 3 cleanup and the code 4
                // refresh; code 3 deletes the file and refreshes; code 4 only refreshes; code 2
                // and every other code do nothing here.
                case 1:
                    activity.renameFileSave();
                    activity.dismissProgressDialog();
                case 3:
                    activity.deleteOldFile();
                    // On the code 1 path progressSave is already null here, so this repeat dismiss
                    // does nothing.
                    activity.dismissProgressDialog();
                case 4:
                    adapter.refreshEffects();
                    adapter.notifyDataSetChanged();
                    Logger.log("HANNNNNNNNNNNNNN " + msg.what);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Save mode shows a horizontal bar with a cancel button. Cancel mode replaces progressSave
     * with a spinner and asks native code to stop. Neither dialog can be cancelled by the user, so
     * each closes only through its button or dismissProgressDialog.
     */
    private void createSaveDialog(int mode) {

        if (mode == TYPE_SAVE) {
            progressSave = new ProgressDialog(getActivity(), R.style.StyleProgess);
            progressSave.setMessage(getString(R.string.save_file));
            progressSave.setCancelable(false);
            progressSave.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressSave.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    // The cancel button closes the save dialog and opens the spinner, which
                    // requests the native cancel.
                    createSaveDialog(TYPE_CANCEL);
                }
            });
            progressSave.setProgress(0);
            progressSave.show();
        } else {
            progressSave = new ProgressDialog(getActivity(), R.style.StyleProgess);
            progressSave.setMessage(getString(R.string.cancel));
            progressSave.setCancelable(false);
            progressSave.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressSave.show();
            cancelDecoding();
        }
    }

}
