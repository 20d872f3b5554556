/*
 * Shows series in the channels screen layout using three lists: categories, the series of the
 * selected category, and that series' episodes grouped by season. Categories and series come from
 * PreferenceHelper, so nothing is fetched until a series is focused or clicked. Then
 * showSeriesInfo fills the title, meta and description texts, and loadEpisodes asks the server for
 * the episode list. Clicking an episode builds its stream URL and passes it to the host activity
 * for playback. episodesCall marks which request may still update the episode list.
 */
package com.evralio.play.vod;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evralio.play.R;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.helper.StreamUrlHelper;
import com.evralio.play.models.CategoryModel;
import com.evralio.play.models.SeriesStream;
import com.evralio.play.network.RetrofitClient;
import com.evralio.play.series.SeriesInfoResponse;
import com.evralio.play.settings.CategoryPrefsHelper;
import com.evralio.play.tv.CategoryAdapter;
import com.evralio.play.tv.ChannelsFragment;
import com.evralio.play.view.LiveVerticalGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Series reutilizando el layout fragment_channels para que la UI se vea igual que en TV.
 */
public class SeriesFragment extends Fragment {

    private PreferenceHelper prefs;
    private CategoryAdapter categoryAdapter;
    private MediaRowAdapter mediaAdapter;
    private SeasonEpisodeAdapter episodeAdapter;

    private final List<CategoryModel> categories = new ArrayList<>();
    /**
     * Holds every series loaded from preferences; filterByCategory builds the shown rows from this
     * list.
     */
    private final List<SeriesStream> allItems = new ArrayList<>();

    private TextView tvTitle;
    private TextView tvMeta;
    private TextView tvDesc;
    private TextView tvGuideLabel;
    private LiveVerticalGridView rvGuide;
    /**
     * Set only by a click. Focus alone shows a series without setting this field.
     */
    private SeriesStream selectedSeries;
    /**
     * The latest episode request; answers from any other call are dropped.
     */
    private Call<SeriesInfoResponse> episodesCall;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_channels, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        prefs = new PreferenceHelper(requireContext());
        tvTitle = view.findViewById(R.id.tv_epg_title);
        tvMeta = view.findViewById(R.id.tv_epg_time);
        tvDesc = view.findViewById(R.id.tv_epg_desc);
        tvGuideLabel = view.findViewById(R.id.tv_guide_label);
        rvGuide = view.findViewById(R.id.rv_guide);

        if (tvGuideLabel != null) {
            tvGuideLabel.setText("Temporadas");
            tvGuideLabel.setVisibility(View.VISIBLE);
        }
        if (rvGuide != null) {
            rvGuide.setVisibility(View.VISIBLE);
        }

        // These two lists are used without null checks, so the layout must contain both, while
        // rv_guide may be absent.
        LiveVerticalGridView rvCategories = view.findViewById(R.id.rv_categories);
        LiveVerticalGridView rvChannels = view.findViewById(R.id.rv_channels);

        categoryAdapter = new CategoryAdapter(new CategoryAdapter.OnCategoryClick() {
            @Override
            public void onClick(CategoryModel category) {
                if (category != null) {
                    filterByCategory(category.getCategoryId());
                }
            }
        });

        mediaAdapter = new MediaRowAdapter(new MediaRowAdapter.OnMediaClick() {
            @Override
            public void onClick(MediaRowAdapter.MediaRow row) {
                selectSeries(row);
            }
        });
        mediaAdapter.setFocusListener(new MediaRowAdapter.OnMediaFocus() {
            @Override
            public void onFocus(MediaRowAdapter.MediaRow row) {
                previewSeries(row);
            }
        });

        episodeAdapter = new SeasonEpisodeAdapter(new SeasonEpisodeAdapter.OnEpisodeClick() {
            @Override
            public void onClick(com.evralio.play.series.Episode episode) {
                playEpisode(episode);
            }
        });

        rvCategories.setAdapter(categoryAdapter);
        rvChannels.setAdapter(mediaAdapter);
        if (rvGuide != null) {
            rvGuide.setAdapter(episodeAdapter);
        }

        loadData();
    }

    /**
     * Rebuilds both lists from preferences and lets CategoryPrefsHelper process the categories
     * under the "series" key. It then selects the first remaining category. With no categories the
     * series list is emptied and no episodes load.
     */
    private void loadData() {
        categories.clear();
        allItems.clear();

        List<CategoryModel> prefCategories = prefs.getSeriesCategories();
        List<SeriesStream> prefItems = prefs.getSeriesStreams();

        if (prefCategories != null) categories.addAll(prefCategories);
        if (prefItems != null) allItems.addAll(prefItems);

        CategoryPrefsHelper.applyFilters(requireContext(), "series", categories);
        categoryAdapter.submit(categories);

        if (!categories.isEmpty()) {
            filterByCategory(categories.get(0).getCategoryId());
        } else {
            mediaAdapter.submit(new ArrayList<MediaRowAdapter.MediaRow>());
        }
    }

    private void filterByCategory(String categoryId) {
        // A null or blank id becomes empty, and an empty id matches every series instead of none.
        String safeCategoryId = categoryId == null ? "" : categoryId.trim();
        categoryAdapter.setSelectedByCategoryId(safeCategoryId);

        List<MediaRowAdapter.MediaRow> rows = new ArrayList<>();
        for (SeriesStream item : allItems) {
            if (item == null) continue;
            // The series' category id is trimmed too, so " 5 " in the data matches "5".
            if (!TextUtils.isEmpty(safeCategoryId) && !safeCategoryId.equals(safe(item.getCategoryId()))) continue;
            rows.add(new MediaRowAdapter.MediaRow(
                    String.valueOf(item.getSeriesId()),
                    safe(item.getName()),
                    safe(item.getBestImage()),
                    item
            ));
        }

        mediaAdapter.submit(rows);
        // The episode list is cleared at once, so the previous series' episodes do not stay while
        // the first row's request runs.
        episodeAdapter.submitGrouped(new ArrayList<com.evralio.play.series.Episode>());

        if (!rows.isEmpty()) {
            previewSeries(rows.get(0));
        }
    }

    /**
     * This runs on every focus change in the series list, so each row passed over starts its own
     * episode request. Only the last one's answer is used.
     */
    private void previewSeries(MediaRowAdapter.MediaRow row) {
        if (!(row.payload instanceof SeriesStream)) return;
        SeriesStream item = (SeriesStream) row.payload;
        showSeriesInfo(item);
        loadEpisodes(item);
    }

    private void showSeriesInfo(SeriesStream item) {
        tvTitle.setText(safe(item.getName()));

        String meta = "";
        // Example: rating "7.5" and a release date D give "★ 7.5  D". Either part alone shows
        // without the two-space gap.
        if (!TextUtils.isEmpty(item.getRating())) {
            meta = "★ " + item.getRating();
        }
        if (!TextUtils.isEmpty(item.getReleaseDate())) {
            if (!meta.isEmpty()) meta += "  ";
            meta += item.getReleaseDate();
        }

        tvMeta.setText(meta);
        tvDesc.setText(safe(item.getPlot()));
    }

    private void selectSeries(MediaRowAdapter.MediaRow row) {
        if (!(row.payload instanceof SeriesStream)) return;
        selectedSeries = (SeriesStream) row.payload;
        showSeriesInfo(selectedSeries);
        loadEpisodes(selectedSeries);
    }

    private void loadEpisodes(SeriesStream series) {
        if (series == null) return;

        String apiUrl = StreamUrlHelper.buildApiBaseUrl(prefs);
        if (TextUtils.isEmpty(apiUrl)) return;

        // The request sends the stored username and password and the series id with the
        // "get_series_info" action.
        Call<SeriesInfoResponse> call = RetrofitClient.getApiService(apiUrl).getSeriesInfo(
                prefs.getUsername(),
                prefs.getPassword(),
                "get_series_info",
                series.getSeriesId()
        );

        // Only the answer for the latest series shown may fill the list.
        episodesCall = call;
        call.enqueue(new Callback<SeriesInfoResponse>() {
            @Override
            public void onResponse(Call<SeriesInfoResponse> call, Response<SeriesInfoResponse> response) {
                // isAdded stops updates after the fragment is detached. A null body leaves the
                // current list as it is.
                if (!isAdded() || call != episodesCall || response.body() == null) return;
                List<com.evralio.play.series.Episode> episodes = flattenEpisodes(response.body().getEpisodes());
                episodeAdapter.submitGrouped(episodes);
            }

            @Override
            public void onFailure(Call<SeriesInfoResponse> call, Throwable t) {
                // A failed call empties the list, so no other series' episodes stay under this one.
                if (isAdded() && call == episodesCall) episodeAdapter.submitGrouped(new ArrayList<com.evralio.play.series.Episode>());
            }
        });
    }

    /**
     * The map's iteration order is not relied on. All seasons' episodes are merged and sorted by
     * season, then by episode number, which is the order submitGrouped needs to put each season
     * under one header. Example: {"2": [E1], "1": [E2, E1]} sorts to S1E1, S1E2, S2E1.
     */
    private List<com.evralio.play.series.Episode> flattenEpisodes(Map<String, List<com.evralio.play.series.Episode>> episodeMap) {
        List<com.evralio.play.series.Episode> episodes = new ArrayList<>();
        if (episodeMap == null) return episodes;

        for (List<com.evralio.play.series.Episode> seasonEpisodes : episodeMap.values()) {
            if (seasonEpisodes != null) episodes.addAll(seasonEpisodes);
        }

        Collections.sort(episodes, new Comparator<com.evralio.play.series.Episode>() {
            @Override
            public int compare(com.evralio.play.series.Episode a, com.evralio.play.series.Episode b) {
                if (a.getSeason() != b.getSeason()) return a.getSeason() - b.getSeason();
                return a.getEpisodeNum() - b.getEpisodeNum();
            }
        });

        return episodes;
    }

    private void playEpisode(com.evralio.play.series.Episode episode) {
        // Playback goes through the host activity, so a click does nothing outside a ChannelHost
        // activity. An empty URL from buildEpisodeUrl also leaves the click with no effect.
        if (!(getActivity() instanceof ChannelsFragment.ChannelHost)) return;
        String episodeUrl = StreamUrlHelper.buildEpisodeUrl(prefs, episode);
        if (TextUtils.isEmpty(episodeUrl)) return;

        // The URL is recorded with VodPlaybackHelper before it is handed to playLiveUrl.
        VodPlaybackHelper.markVodUrl(episodeUrl);
        ((ChannelsFragment.ChannelHost) getActivity()).playLiveUrl(episodeUrl);
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
