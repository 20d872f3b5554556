/*
 * Lists a series' episodes under season headers in one RecyclerView. submitGrouped turns the
 * episode list into a flat list of rows, each either a header label or an episode. getItemViewType
 * lets header rows and episode rows use separate holder types. Headers are drawn bold and take no
 * focus or clicks, and only episode rows report clicks to the listener.
 */
package com.evralio.play.vod;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evralio.play.R;
import com.evralio.play.series.Episode;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter simple que pinta encabezados de temporada y filas de episodio.
 */
public class SeasonEpisodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_SEASON = 0;
    private static final int TYPE_EPISODE = 1;

    public interface OnEpisodeClick {
        void onClick(Episode episode);
    }

    /**
     * Exactly one of seasonLabel and episode is set, matching type.
     */
    private static class Row {
        final int type;
        final String seasonLabel;
        final Episode episode;

        Row(String seasonLabel) {
            this.type = TYPE_SEASON;
            this.seasonLabel = seasonLabel;
            this.episode = null;
        }

        Row(Episode episode) {
            this.type = TYPE_EPISODE;
            this.seasonLabel = null;
            this.episode = episode;
        }
    }

    private final List<Row> rows = new ArrayList<>();
    private final OnEpisodeClick click;

    public SeasonEpisodeAdapter(OnEpisodeClick click) {
        this.click = click;
    }

    /**
     * Relies on the input already being ordered by season: a header is added whenever the season
     * differs from the previous non-null episode's. Example: seasons 1, 1, 2 give "Temporada 1",
     * two episodes, "Temporada 2", one episode. Seasons 1, 2, 1 give three headers. Null episodes
     * are skipped, and empty input clears the list.
     */
    public void submitGrouped(List<Episode> episodes) {
        rows.clear();

        if (episodes == null || episodes.isEmpty()) {
            notifyDataSetChanged();
            return;
        }

        // Starting at -1 makes the first episode open a header, unless its own season is -1.
        int lastSeason = -1;
        for (Episode episode : episodes) {
            if (episode == null) continue;
            int season = episode.getSeason();
            if (season != lastSeason) {
                rows.add(new Row("Temporada " + season));
                lastSeason = season;
            }
            rows.add(new Row(episode));
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_SEASON) {
            View view = inflater.inflate(R.layout.item_category_tv, parent, false);
            return new SeasonVH(view);
        }

        // Both types use the same layout and differ only in how they are bound.
        View view = inflater.inflate(R.layout.item_category_tv, parent, false);
        return new EpisodeVH(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Row row = rows.get(position);

        if (row.type == TYPE_SEASON) {
            SeasonVH seasonVH = (SeasonVH) holder;
            seasonVH.title.setText(row.seasonLabel);
            seasonVH.title.setTextColor(0xFF9B59B6);
            seasonVH.title.setTypeface(null, Typeface.BOLD);
            // Headers are recycled only among headers. Focus and click flags are still set on
            // every bind for both types, so focus passes over headers to episode rows.
            holder.itemView.setFocusable(false);
            holder.itemView.setClickable(false);
            return;
        }

        final Episode episode = row.episode;
        EpisodeVH episodeVH = (EpisodeVH) holder;
        // The season is left out because the header above shows it. Episode 3 titled "Pilot" reads
        // "Ep. 3 - Pilot".
        String label = "Ep. " + episode.getEpisodeNum();
        if (episode.getTitle() != null && episode.getTitle().length() > 0) {
            label = label + " - " + episode.getTitle();
        }
        episodeVH.title.setText(label);
        holder.itemView.setFocusable(true);
        holder.itemView.setClickable(true);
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
        return rows.size();
    }

    static class SeasonVH extends RecyclerView.ViewHolder {
        final TextView title;
        SeasonVH(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.txt_category);
        }
    }

    static class EpisodeVH extends RecyclerView.ViewHolder {
        final TextView title;
        EpisodeVH(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.txt_category);
        }
    }
}
