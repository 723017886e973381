/*
 * Lists AudioRepository.audioFiles as rows with name, duration text and an options button, and
 * marks the chosen row through the view's selected state. Row taps and option taps report the
 * row's index to the action listener, and that index points into the same shared list.
 */
package com.gallanex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallanex.model.AudioFile;
import com.gallanex.util.AudioRepository;

import sgr.sghysdv.msdgr.R;

/**
 * The saved files of AudioRepository: a row's tap plays it, its options button opens the sheet.
 */
public class AudioListAdapter2 extends RecyclerView.Adapter<AudioListAdapter2.AudioHolder> {
    private final Context context;
    /**
     * Optional; while it is null, taps are ignored.
     */
    private AudioActionListener actionListener;

    public AudioListAdapter2(Context context) {
        this.context = context;
    }

    public void setActionListener(AudioActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public AudioHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AudioHolder(LayoutInflater.from(context).inflate(R.layout.item_save_audio, parent, false));
    }

    @Override
    public void onBindViewHolder(AudioHolder holder, final int position) {
        AudioFile item = AudioRepository.audioFiles.get(position);
        holder.name.setText(item.name);
        holder.duration.setText(item.durationText);
        // Mirrors the flag that AudioRepository.markSelected sets, so the highlight moves only
        // when rows are bound again after a selection.
        holder.itemView.setSelected(item.selected);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is the one this row had when it was bound.
                if (actionListener != null) actionListener.onItemSelected(position);
            }
        });
        holder.options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) actionListener.showOptions(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // audioFiles stays null until AudioRepository.load runs, so an adapter attached earlier
        // shows zero rows instead of failing.
        return AudioRepository.audioFiles == null ? 0 : AudioRepository.audioFiles.size();
    }

    static class AudioHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView duration;
        View options;

        AudioHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.tvAudioName);
            duration = (TextView) itemView.findViewById(R.id.tvAudioDuration);
            options = itemView.findViewById(R.id.ivOptions);
        }
    }

    public interface AudioActionListener {
        void onItemSelected(int position);

        void showOptions(int position);
    }
}
