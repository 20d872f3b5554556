/*
 * Shows guide programs in a RecyclerView, one row per program with its time range and title.
 * submit replaces the whole backing list and redraws every row. onBindViewHolder reads the program
 * at the position and wires both click and focus on the row to the single shared listener. That
 * listener may be set at any time and is read only when an event fires. VH looks up the two text
 * views once per inflated row.
 */
package com.evralio.play.channel;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evralio.play.R;

import java.util.ArrayList;
import java.util.List;

public final class GuideAdapter extends RecyclerView.Adapter<GuideAdapter.VH> {

    public interface OnProgramSelectedListener {
        void onProgramSelected(EPGProgram program);
    }

    private final List<EPGProgram> items = new ArrayList<>();
    private OnProgramSelectedListener listener;

    @SuppressWarnings("unused")
    public void setOnProgramSelectedListener(OnProgramSelectedListener listener) {
        this.listener = listener;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void submit(List<EPGProgram> programs) {
        // Items are copied into the adapter's own list, so later changes to the caller's list do
        // not appear until the next submit; a null argument throws from addAll.
        items.clear();
        items.addAll(programs);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_epg_guide, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        EPGProgram p = items.get(position);

        // Exibe horário no formato "início - fim"
        String startTime = p.getStart() != null ? p.getStart() : "";
        String endTime = p.getEnd() != null ? p.getEnd() : "";
        // With start "20:00" and end "21:00" the row reads "20:00 - 21:00"; an empty end shows
        // just "20:00".
        String timeRange = endTime.isEmpty() ? startTime : startTime + " - " + endTime;
        h.tvTime.setText(timeRange);

        h.tvTitle.setText(p.getTitle() != null ? p.getTitle() : "");

        // Clique notifica o listener
        h.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onProgramSelected(p);
        });

        // Se o item ganha foco (D-Pad), também notifica o listener.
        h.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            // Moving D-pad focus onto a row selects it as well, so the listener can fire for each
            // row the user passes, and again when a focused row is clicked.
            if (hasFocus && listener != null) listener.onProgramSelected(p);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class VH extends RecyclerView.ViewHolder {
        final TextView tvTime, tvTitle;

        VH(@NonNull View itemView) {
            super(itemView);
            tvTime = itemView.findViewById(R.id.tvTime);
            tvTitle = itemView.findViewById(R.id.tvTitle);
        }
    }
}
