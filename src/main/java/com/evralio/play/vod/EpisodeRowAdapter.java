/*
 * Shows episodes as single text rows and reports a tapped episode to the listener given at
 * construction. submit copies the list and rebinds every row. Each bind sets the label and a click
 * listener for that row's episode.
 */
package com.evralio.play.vod;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evralio.play.R;
import com.evralio.play.series.Episode;

import java.util.ArrayList;
import java.util.List;

public class EpisodeRowAdapter extends RecyclerView.Adapter<EpisodeRowAdapter.VH> {

    public interface OnEpisodeClick {
        void onClick(Episode episode);
    }

    private final List<Episode> items = new ArrayList<>();
    private final OnEpisodeClick click;

    public EpisodeRowAdapter(OnEpisodeClick click) {
        this.click = click;
    }

    /**
     * The list is copied, so later changes to the caller's list show only after another submit. A
     * null list clears the rows.
     */
    public void submit(List<Episode> episodes) {
        items.clear();
        if (episodes != null) {
            items.addAll(episodes);
        }
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_tv, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        final Episode episode = items.get(position);
        // Example: season 2, episode 5 and title "Pilot" give "T2 E5 - Pilot". A null or empty
        // title leaves just "T2 E5".
        String label = "T" + episode.getSeason() + " E" + episode.getEpisodeNum();

        if (episode.getTitle() != null && episode.getTitle().length() > 0) {
            label = label + " - " + episode.getTitle();
        }

        holder.title.setText(label);
        // The listener is replaced on every bind, so a recycled row reports its current episode
        // and not the one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (click != null) {
                    click.onClick(episode);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        final TextView title;

        VH(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.txt_category);
        }
    }
}
