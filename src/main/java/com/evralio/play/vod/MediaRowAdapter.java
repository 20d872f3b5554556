/*
 * Shows series or movie entries in the channel row layout, each with a name and a logo loaded by
 * Picasso. Callers wrap each entry in a MediaRow whose payload object comes back unchanged to the
 * click and focus listeners, which cast it to their own type. submit replaces all rows, and each
 * bind attaches listeners for its row.
 */
package com.evralio.play.vod;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evralio.play.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter genérico para listas de películas/series reutilizando item_channel_tv.
 */
public class MediaRowAdapter extends RecyclerView.Adapter<MediaRowAdapter.VH> {

    public interface OnMediaClick {
        void onClick(MediaRow row);
    }

    public interface OnMediaFocus {
        void onFocus(MediaRow row);
    }

    /**
     * One row: id and name as text, iconUrl for the logo, and payload for the caller. A null or
     * empty iconUrl falls back to a default drawable.
     */
    public static class MediaRow {
        public final String id;
        public final String name;
        public final String iconUrl;
        public final Object payload;

        public MediaRow(String id, String name, String iconUrl, Object payload) {
            this.id = id;
            this.name = name;
            this.iconUrl = iconUrl;
            this.payload = payload;
        }
    }

    private final List<MediaRow> items = new ArrayList<>();
    private final OnMediaClick click;
    /**
     * Not final, so it may be set after construction. The focus listener reads this field when
     * focus changes, so a listener set later also applies to rows already bound.
     */
    private OnMediaFocus focus;

    public MediaRowAdapter(OnMediaClick click) {
        this.click = click;
    }

    public void setFocusListener(OnMediaFocus focus) {
        this.focus = focus;
    }

    /**
     * Copies the rows into the adapter's own list, and a null list leaves it empty. Every row is
     * rebound after the change.
     */
    public void submit(List<MediaRow> rows) {
        items.clear();
        if (rows != null) {
            items.addAll(rows);
        }
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel_tv, parent, false);
        // The channel row layout shows a play icon and a favourite star. Both are hidden once per
        // created view, because binding never shows them again.
        View playIcon = view.findViewById(R.id.imageView33);
        if (playIcon != null) {
            playIcon.setVisibility(View.GONE);
        }
        View favoriteIcon = view.findViewById(R.id.imageView30);
        if (favoriteIcon != null) {
            favoriteIcon.setVisibility(View.GONE);
        }
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        final MediaRow row = items.get(position);
        holder.name.setText(row.name);

        // Picasso shows the placeholder until the image arrives. Loading into a reused view
        // replaces that view's earlier request.
        if (row.iconUrl != null && row.iconUrl.length() > 0) {
            Picasso.get()
                    .load(row.iconUrl)
                    .placeholder(R.drawable.default_channel_svg)
                    .into(holder.logo);
        } else {
            // A load still pending for the row's earlier item would overwrite the default drawable.
            Picasso.get().cancelRequest(holder.logo);
            holder.logo.setImageResource(R.drawable.default_channel_svg);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (click != null) {
                    click.onClick(row);
                }
            }
        });

        // Only gaining focus is reported, so moving along the list calls the focus listener once
        // for each row reached.
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && focus != null) {
                    focus.onFocus(row);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        final TextView name;
        final ImageView logo;

        VH(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.txt_channel);
            logo = itemView.findViewById(R.id.img_channel_logo);
        }
    }
}
