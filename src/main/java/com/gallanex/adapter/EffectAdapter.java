/*
 * Shows the shared EffectConfig.effects list, one row per effect, and reports row taps and
 * save-button taps by effect index to the listener. Selection lives in each EffectItem's selected
 * flag rather than in the adapter, so any adapter over that list sees the same selection and it
 * outlasts the adapter.
 */
package com.gallanex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallanex.model.EffectItem;
import com.gallanex.util.EffectConfig;

import sgr.sghysdv.msdgr.R;

/**
 * The effect list of the voice-change screen: a row's tap previews its effect, its save button
 * saves it.
 */
public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectHolder> {
    private final Context context;
    private EffectActionListener listener;

    public EffectAdapter(Context context) {
        this.context = context;
    }

    public void setListener(EffectActionListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the flag on the row at index alone and clears all others; an index outside the list,
     * such as -1, clears them all. It changes no view, so the caller notifies the adapter to
     * redraw.
     */
    public void setSelected(int index) {
        for (int i = 0; i < EffectConfig.effects.size(); i++) {
            EffectConfig.effects.get(i).selected = i == index;
        }
    }

    /**
     * Clears every selection by choosing an index that no row has.
     */
    public void refreshEffects() {
        setSelected(-1);
    }

    @Override
    public EffectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EffectHolder(LayoutInflater.from(context).inflate(R.layout.item_effect, parent, false));
    }

    @Override
    public void onBindViewHolder(EffectHolder holder, final int position) {
        EffectItem item = EffectConfig.effects.get(position);
        holder.name.setText(item.name);
        holder.itemView.setSelected(item.selected);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index matches the position in EffectConfig.effectNames, since effects is
                // built in that order.
                if (listener != null) listener.onSelectTypeVoiceListener(position);
            }
        });
        holder.save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onSaveTypeVoiceListener(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return EffectConfig.effects.size();
    }

    static class EffectHolder extends RecyclerView.ViewHolder {
        TextView name;
        View save;

        EffectHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.tvEffectName);
            save = itemView.findViewById(R.id.ivSaveEffect);
        }
    }

    public interface EffectActionListener {
        void onSelectTypeVoiceListener(int indexEffect);

        void onSaveTypeVoiceListener(int indexEffect);
    }
}
