/*
 * RecyclerView adapter that shows each string of a list as one row and reports taps as positions.
 * The list and callback are kept by reference, so the caller owns the list and must notify the
 * adapter after changing it.
 */
package com.evralio.play.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evralio.play.R;

import java.util.List;

/**
 * Lista simple de opciones de ajustes; el click entrega la posición del item.
 */
public class SettingsMenuAdapter extends RecyclerView.Adapter<SettingsMenuAdapter.VH> {

    public interface OnItemClick {
        void onClick(int position);
    }

    private final List<String> items;
    private final OnItemClick click;

    public SettingsMenuAdapter(List<String> items, OnItemClick click) {
        this.items = items;
        this.click = click;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the row's layout params resolve.
        return new VH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_settings_menu, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        h.title.setText(items.get(position));
        // The position is read at click time, not captured at bind, so the callback gets the row's
        // current place after inserts or removals.
        h.itemView.setOnClickListener(v -> {
            int p = h.getAdapterPosition();
            // NO_POSITION, a row being removed or not yet laid out, and a null callback are both
            // ignored.
            if (p != RecyclerView.NO_POSITION && click != null) click.onClick(p);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        final TextView title;

        VH(@NonNull View v) {
            super(v);
            // The row layout must contain txt_settings_item, or title is null and binding throws.
            title = v.findViewById(R.id.txt_settings_item);
        }
    }
}
