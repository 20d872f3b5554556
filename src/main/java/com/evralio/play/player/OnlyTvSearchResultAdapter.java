/*
 * Shows search results in a RecyclerView, binding each channel's name and logo into a row and
 * reporting row clicks through OnResultClick. submit replaces the whole list with a copy of the
 * caller's data and rebinds every row. Rows reuse the channel list layout with its favourite icon
 * hidden.
 */
package com.evralio.play.player;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.evralio.play.R;
import com.evralio.play.models.LiveStream;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class OnlyTvSearchResultAdapter extends RecyclerView.Adapter<OnlyTvSearchResultAdapter.VH> {

    public interface OnResultClick {
        void onClick(@Nullable LiveStream ch);
    }

    /**
     * The adapter's own copy, so the caller may clear or refill its list after submit.
     */
    private final List<LiveStream> items = new ArrayList<>();
    private final OnResultClick cb;

    public OnlyTvSearchResultAdapter(@Nullable OnResultClick cb) {
        this.cb = cb;
    }

    public void submit(@Nullable List<LiveStream> data) {
        items.clear();
        if (data != null) items.addAll(data);
        // No diffing is done, so every visible row is rebound after each query change.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_channel_tv, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        // A null entry binds as an empty title with the default logo, and its click passes null to
        // the callback.
        LiveStream ch = items.get(position);

        holder.title.setText(ch != null ? safe(ch.getName()) : "");

        String logoUrl = ch != null ? safe(ch.getStreamIcon()) : "";
        if (!TextUtils.isEmpty(logoUrl)) {
            try {
                // The placeholder also replaces the image a recycled row showed for its previous
                // channel while the new logo loads.
                Picasso.get()
                        .load(logoUrl)
                        .placeholder(R.drawable.default_channel_svg)
                        .error(R.drawable.default_channel_svg)
                        .into(holder.logo);
            } catch (Throwable t) {
                // Catches errors thrown while starting the load. Failures during the download are
                // handled by error().
                holder.logo.setImageResource(R.drawable.default_channel_svg);
            }
        } else {
            // A load still pending for the row's earlier channel would overwrite the default logo.
            Picasso.get().cancelRequest(holder.logo);
            holder.logo.setImageResource(R.drawable.default_channel_svg);
        }

        // Favorito não é usado na busca: esconde
        if (holder.fav != null) holder.fav.setVisibility(View.GONE);

        // The listener is reset on every bind so a recycled row reports the channel it currently
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb != null) cb.onClick(ch);
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Also trims, so a whitespace-only icon URL counts as missing.
     */
    private String safe(@Nullable String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Looks up the row's views once, when the row is created, instead of on every bind.
     */
    static class VH extends RecyclerView.ViewHolder {
        final ImageView logo;
        final TextView title;
        final ImageView fav;

        VH(@NonNull View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.img_channel_logo);
            title = itemView.findViewById(R.id.txt_channel);
            fav = itemView.findViewById(R.id.imageView30);
        }
    }
}
