/*
 * Bottom sheet of actions for one recorded audio file, chosen by the index passed in its arguments
 * and looked up in AudioRepository.audioFiles. The sheet is the click listener for its own rows
 * and for the buttons of the details and rename dialogs it opens, so one onClick switch routes all
 * of them. Rename and delete results go back through FileActionListener, which the caller sets
 * with setFileListener; open, share, cut and ringtone act directly. Rename, details and delete
 * close the sheet before showing their AlertDialog.
 */
package com.gallanex.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gallanex.customview.ToastHelper;
import com.gallanex.model.AudioFile;
import com.gallanex.util.ActivityTracker;
import com.gallanex.util.AppPrefs;
import com.gallanex.util.AudioRepository;
import com.gallanex.util.Logger;

import java.io.File;

import sgr.sghysdv.msdgr.R;

public class FileOptionsDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {
    /**
     * Static, so shared by every instance; initViews sets it to false for each new view, and it
     * picks dismissAllowingStateLoss over dismiss.
     */
    private static boolean allowStateLoss;
    private static final int REQUEST_CODE = 1;
    private EditText renameInput;
    /**
     * Hold the last rename and details dialogs so their OK and Cancel clicks can dismiss them.
     */
    private AlertDialog renameDialog;
    private AlertDialog detailDialog;
    private TextView fileNameView;
    private SharedPreferences preferences;
    private AudioFile audioFile;
    /**
     * Read from preferences in initViews; only the open action checks it.
     */
    private boolean isRecording;
    /**
     * Index into AudioRepository.audioFiles, passed back unchanged to the listener on rename and
     * delete.
     */
    private int position;
    private FileActionListener listener;

    public static FileOptionsDialogFragment newInstance() {
        return new FileOptionsDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            // Requires arguments set before the sheet is shown; key_pos_audio is the file's index,
            // e.g. 2 selects the third entry of audioFiles.
            this.position = getArguments().getInt("key_pos_audio");
            // With no loaded list audioFile stays null, and initViews then leaves the name text
            // unset.
            if (AudioRepository.audioFiles != null) {
                this.audioFile = AudioRepository.audioFiles.get(this.position);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    private void initViews() {
        allowStateLoss = false;
        this.preferences = getActivity().getSharedPreferences(AppPrefs.PREFS_NAME, Context.MODE_PRIVATE);
        // Read once per view, so a recording started after the sheet opened is not seen here.
        this.isRecording = this.preferences.getBoolean("key_running_record", false);

        fileNameView = (TextView) getView().findViewById(R.id.tvNameFile);

        getView().findViewById(R.id.viewOpenFile).setOnClickListener(this);
        getView().findViewById(R.id.viewRename).setOnClickListener(this);
        getView().findViewById(R.id.viewShare).setOnClickListener(this);
        getView().findViewById(R.id.viewDetails).setOnClickListener(this);
        getView().findViewById(R.id.viewdele).setOnClickListener(this);
        getView().findViewById(R.id.viewCutAudio).setOnClickListener(this);
        getView().findViewById(R.id.viewSetDefaultRingtones).setOnClickListener(this);

        if (audioFile != null) {
            fileNameView.setText(audioFile.name);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bottom_sheet, container, false);
    }

    @Override
    public void onClick(View v) {
        // Handles ids from three layouts: the sheet rows, the details dialog's OK, and the rename
        // dialog's OK and Cancel.
        switch (v.getId()) {
            case R.id.viewOpenFile:
                // Opening is refused while the preference says a recording is running.
                if (this.isRecording) {
                    ToastHelper.show(getContext(), getContext().getString(R.string.please_stop_recording));
                } else {
                    openFile(audioFile.path);
                }
                break;
            case R.id.viewRename:
                showRename();
                break;
            case R.id.viewShare:
                shareFile(audioFile.path);
                break;
            case R.id.viewDetails:
                showDetails();
                break;
            case R.id.viewdele:
                // Without a listener nothing could remove the file, so the confirm dialog is not
                // shown at all.
                if (listener != null) {
                    confirmDelete();
                }
                break;
            case R.id.viewOkDetail:
                Logger.log("VIEWOKDETAILLLLLLLLLL " + getActivity());
                detailDialog.dismiss();
                break;
            case R.id.viewCancel:
                renameDialog.dismiss();
                break;
            case R.id.viewOK:
                renameDialog.dismiss();
                // The listener gets the typed name, the path that AudioRepository.getRenamePath
                // derives from the current path, and the list index; the file itself is not
                // touched here.
                if (listener != null) {
                    listener.onRename(renameInput.getText().toString(), AudioRepository.getRenamePath(audioFile.path), position);
                }
                break;
            case R.id.viewSetDefaultRingtones:
                setAsRingtone();
                break;
            case R.id.viewCutAudio:
                // No file or index is passed to the cut screen from here.
                ActivityTracker.launch(getActivity(), ActivityTracker.CUT_AUDIO);
                break;
        }
    }

    private void openFile(String path) {
        if (path != null) {
            File file = new File(path);
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            // A file Uri with a fixed audio/mp3 type, whatever the file's real format.
            Uri uri = Uri.fromFile(file);
            intent.setDataAndType(uri, "audio/mp3");
            startActivity(intent);
        }
    }

    private void shareFile(String path) {
        if (path != null) {
            Intent intentshare = new Intent(android.content.Intent.ACTION_SEND);
            intentshare.setType("audio/*");
            File file = new File(path);
            intentshare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            // The chooser asks for the target app each time instead of using a remembered default.
            startActivity(Intent.createChooser(intentshare, "Share Audio File"));
        }
    }

    private void showDetails() {
        // Closes the sheet first so only the details dialog stays on screen; that dialog is built
        // on the activity, not on the sheet.
        if (allowStateLoss) {
            dismissAllowingStateLoss();
        } else {
            dismiss();
        }
        AlertDialog.Builder detaildialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        View vDetail = getActivity().getLayoutInflater().inflate(R.layout.fragment_detail_file, null);
        // OK's click comes back to this fragment's onClick, which dismisses detailDialog.
        vDetail.findViewById(R.id.viewOkDetail).setOnClickListener(this);

        TextView tvNameFile = (TextView) vDetail.findViewById(R.id.tvNameDetail);
        TextView tvPathFile = (TextView) vDetail.findViewById(R.id.tvPathDetail);
        TextView tvDuration = (TextView) vDetail.findViewById(R.id.tvDurationDetail);
        TextView tvSizeFile = (TextView) vDetail.findViewById(R.id.tvSizeDetail);
        TextView tvCreateTime = (TextView) vDetail.findViewById(R.id.tvCreateTimeDetail);

        tvNameFile.setText(getString(R.string.name) + ": " + audioFile.name);
        tvPathFile.setText(getString(R.string.path) + ": " + audioFile.path);
        tvDuration.setText(getString(R.string.duration) + ": " + audioFile.durationText);
        // Fields are shown as AudioFile holds them, with no formatting here.
        tvSizeFile.setText(getString(R.string.size) + ": " + audioFile.size);
        tvCreateTime.setText(getString(R.string.create_time) + ": " + audioFile.createTime);

        detaildialog.setTitle(getString(R.string.details));
        detaildialog.setView(vDetail);
        detailDialog = detaildialog.show();
    }

    private void showRename() {
        if (allowStateLoss) {
            dismissAllowingStateLoss();
        } else {
            dismiss();
        }
        AlertDialog.Builder renamedialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        View vRename = getActivity().getLayoutInflater().inflate(R.layout.fragment_rename_file, null);
        // Kept in a field because onClick reads the typed name when OK is pressed.
        renameInput = (EditText) vRename.findViewById(R.id.edtName);
        vRename.findViewById(R.id.viewOK).setOnClickListener(this);
        vRename.findViewById(R.id.viewCancel).setOnClickListener(this);

        renamedialog.setTitle(getString(R.string.rename));
        renamedialog.setView(vRename);
        renameDialog = renamedialog.show();
    }

    private void confirmDelete() {
        if (allowStateLoss) {
            dismissAllowingStateLoss();
        } else {
            dismiss();
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(), R.style.AlertDialogCustom);
        // Not cancelable, so only Cancel or OK closes it; Cancel does nothing more, OK passes the
        // index to listener.onDelete.
        alertDialogBuilder.setCancelable(false)
                .setMessage(R.string.dialog_message)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDelete(position);
                    }
                });
        alertDialogBuilder.show();
    }

    private void setAsRingtone() {
        // Registers the file in MediaStore as a ringtone, then makes that entry the default phone
        // ringtone.
        File file = new File(audioFile.path);
        ContentValues ringtoneValues = new ContentValues();
        ringtoneValues.put(MediaStore.Audio.AudioColumns.DURATION, audioFile.durationMillis);
        ringtoneValues.put(MediaStore.MediaColumns.TITLE, audioFile.name);
        ringtoneValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        // Size in bytes read from disk, e.g. 480000 for a file of that length; 0 if the file is
        // missing.
        ringtoneValues.put(MediaStore.MediaColumns.SIZE, file.length());
        ringtoneValues.put(MediaStore.Audio.Media.ARTIST, "voicechanger");
        ringtoneValues.put(MediaStore.MediaColumns.DATA, audioFile.path);
        ringtoneValues.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        ringtoneValues.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // Removes any row already holding this path first, so the insert below does not leave two
        // entries for one file.
        getContext().getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        // The new row's Uri, not the file path, is what becomes the default ringtone.
        Uri newUri = getContext().getContentResolver().insert(contentUri, ringtoneValues);

        // A refused row or a refused setting leaves the ringtone as it was, and says so.
        boolean ringtoneSet = newUri != null;
        try {
            if (ringtoneSet) RingtoneManager.setActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_RINGTONE, newUri);
        } catch (Throwable t) {
            ringtoneSet = false;
        }
        ToastHelper.show(getContext(), getString(ringtoneSet ? R.string.setting_ringtone_successful : R.string.setting_ringtone_failed));
    }

    /**
     * Rename OK and delete confirm only reach the caller once this is set.
     */
    public void setFileListener(FileActionListener fileActionListener) {
        this.listener = fileActionListener;
    }

    public interface FileActionListener {
        void onRename(String text, String path, int position);

        void onDelete(int position);
    }
}
