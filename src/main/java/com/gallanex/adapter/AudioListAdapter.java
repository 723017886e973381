/*
 * Shows each entry of AudioLibrary.filteredAudios as a row with its file name and an edit button,
 * and turns taps into calls on the listener the host sets. The adapter holds no data of its own:
 * it reads the shared static list on every bind and count, so the host must notify it after that
 * list changes.
 */
package com.gallanex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallanex.model.AudioEntry;
import com.gallanex.util.AudioLibrary;

import sgr.sghysdv.msdgr.R;

/**
 * The device's audio files that pass the search: a row's tap previews it, its edit button opens
 * the voice-change screen on it.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.EntryHolder> {
    private final Context context;
    /**
     * Optional; while it is null, taps do nothing.
     */
    private AudioItemListener listener;

    public AudioListAdapter(Context context) {
        this.context = context;
    }

    public void setListener(AudioItemListener listener) {
        this.listener = listener;
    }

    @Override
    public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EntryHolder(LayoutInflater.from(context).inflate(R.layout.item_open_audio, parent, false));
    }

    @Override
    public void onBindViewHolder(EntryHolder holder, final int position) {
        final AudioEntry entry = AudioLibrary.filteredAudios.get(position);
        holder.name.setText(entry.name);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is the one captured when the row was last bound, an index into
                // AudioLibrary.filteredAudios as the list stood then.
                if (listener != null) listener.onItemClicked(position);
            }
        });
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit request passes the file path rather than the index, so it names the
                // file whatever order the list has.
                if (listener != null) listener.onEditRequested(entry.path);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the same list onBindViewHolder indexes, so every position bound is in range.
        return AudioLibrary.filteredAudios.size();
    }

    static class EntryHolder extends RecyclerView.ViewHolder {
        TextView name;
        View edit;

        EntryHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.tvAudioName);
            edit = itemView.findViewById(R.id.ivEdit);
        }
    }

    public interface AudioItemListener {
        void onItemClicked(int position);

        void onEditRequested(String path);
    }
}
