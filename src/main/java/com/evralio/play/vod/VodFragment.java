/*
 * Shows the VOD catalog as a category column and a movie list, with an info panel for the focused
 * movie. Categories and streams come from PreferenceHelper, and categories pass through
 * CategoryPrefsHelper filters. After filtering, the first remaining category is selected on load.
 * Choosing a category rebuilds the movie rows, and focusing a row fills the title, year and
 * rating, synopsis and cover. When the stream has no plot, the synopsis is fetched from
 * TmdbClient. Clicking a row builds the movie URL and hands it to the host activity's player.
 */
package com.evralio.play.vod;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evralio.play.R;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.helper.StreamUrlHelper;
import com.evralio.play.models.CategoryModel;
import com.evralio.play.models.VodStream;
import com.evralio.play.settings.CategoryPrefsHelper;
import com.evralio.play.tv.CategoryAdapter;
import com.evralio.play.tv.ChannelsFragment;
import com.evralio.play.view.LiveVerticalGridView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Lista de filmes VOD separada da filtragem de canais TV.
 */
public class VodFragment extends Fragment {
    private PreferenceHelper prefs;
    private CategoryAdapter categoryAdapter;
    private MediaRowAdapter mediaAdapter;

    private TextView tvTitle;
    private TextView tvMeta;
    private TextView tvDesc;
    private ImageView imgCover;
    private LiveVerticalGridView rvGuide;

    private final List<CategoryModel> categories = new ArrayList<>();
    private final List<VodStream> allItems = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Incremented by every showVodInfo call for a VodStream row. A TMDb callback or loadCover call
     * whose captured id no longer matches belongs to an older focus and is dropped.
     */
    private int infoRequestId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reuses the channels layout; onViewCreated hides its guide views and shows the cover
        // image in their place.
        return inflater.inflate(R.layout.fragment_channels, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prefs = new PreferenceHelper(requireContext());

        tvTitle = view.findViewById(R.id.tv_epg_title);
        tvMeta = view.findViewById(R.id.tv_epg_time);
        tvDesc = view.findViewById(R.id.tv_epg_desc);
        imgCover = view.findViewById(R.id.img_media_cover);
        rvGuide = view.findViewById(R.id.rv_guide);

        View tvGuideLabel = view.findViewById(R.id.tv_guide_label);
        if (tvGuideLabel != null) {
            tvGuideLabel.setVisibility(View.GONE);
        }
        if (rvGuide != null) {
            rvGuide.setVisibility(View.GONE);
        }
        if (imgCover != null) {
            imgCover.setVisibility(View.VISIBLE);
        }

        LiveVerticalGridView rvCategories = view.findViewById(R.id.rv_categories);
        LiveVerticalGridView rvMedia = view.findViewById(R.id.rv_channels);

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
                playVod(row);
            }
        });
        mediaAdapter.setFocusListener(new MediaRowAdapter.OnMediaFocus() {
            @Override
            public void onFocus(MediaRowAdapter.MediaRow row) {
                showVodInfo(row);
            }
        });

        rvCategories.setAdapter(categoryAdapter);
        rvMedia.setAdapter(mediaAdapter);
        loadData();
    }

    /**
     * Clearing first makes repeated calls replace the lists rather than append to them. Category
     * filters are applied before the adapter sees the list. The first category left after
     * filtering drives the initial movie list, and with none left the movie list is emptied.
     */
    private void loadData() {
        categories.clear();
        allItems.clear();

        List<CategoryModel> vodCategories = prefs.getVodCategories();
        List<VodStream> vodStreams = prefs.getVodStreams();
        if (vodCategories != null) {
            categories.addAll(vodCategories);
        }
        if (vodStreams != null) {
            allItems.addAll(vodStreams);
        }

        CategoryPrefsHelper.applyFilters(requireContext(), "vod", categories);
        categoryAdapter.submit(categories);

        if (!categories.isEmpty()) {
            filterByCategory(categories.get(0).getCategoryId());
        } else {
            mediaAdapter.submit(new ArrayList<MediaRowAdapter.MediaRow>());
        }
    }

    /**
     * A null or blank id matches every stream, so all movies are listed. Otherwise a stream is
     * kept only when its trimmed category id equals the trimmed selection. The first row's details
     * are shown right away so the panel has content before focus moves.
     */
    private void filterByCategory(String categoryId) {
        String safeCategoryId = categoryId == null ? "" : categoryId.trim();
        categoryAdapter.setSelectedByCategoryId(safeCategoryId);

        List<MediaRowAdapter.MediaRow> items = new ArrayList<>();
        for (VodStream stream : allItems) {
            if (stream == null) {
                continue;
            }
            if (!safeCategoryId.isEmpty() && !safeCategoryId.equals(safe(stream.getCategoryId()))) {
                continue;
            }
            items.add(new MediaRowAdapter.MediaRow(
                    String.valueOf(stream.getStreamId()),
                    safe(stream.getName()),
                    safe(stream.getStreamIcon()),
                    stream));
        }
        mediaAdapter.submit(items);
        if (!items.isEmpty()) {
            showVodInfo(items.get(0));
        }
    }

    /**
     * Rows whose payload is not a VodStream are ignored and leave infoRequestId unchanged.
     */
    private void showVodInfo(MediaRowAdapter.MediaRow row) {
        if (!(row.payload instanceof VodStream)) {
            return;
        }
        VodStream stream = (VodStream) row.payload;
        final int requestId = ++infoRequestId;
        tvTitle.setText(safe(stream.getName()));

        // Example: year "2010" and rating "8.1" give "2010  ★ 8.1"; a rating alone gives "★ 8.1";
        // neither gives an empty line.
        String meta = "";
        if (!TextUtils.isEmpty(stream.getYear())) {
            meta = stream.getYear();
        }
        if (!TextUtils.isEmpty(stream.getRating())) {
            meta = meta.isEmpty() ? "★ " + stream.getRating() : meta + "  ★ " + stream.getRating();
        }
        tvMeta.setText(meta);

        String description = safe(stream.getPlot());
        String coverUrl = safe(stream.getStreamIcon());
        // A stored plot wins and skips TMDb entirely. The stream icon is loaded as the cover in
        // both branches.
        if (!TextUtils.isEmpty(description)) {
            tvDesc.setText(description);
            loadCover(coverUrl, requestId);
            return;
        }

        tvDesc.setText("Carregando sinopse...");
        loadCover(coverUrl, requestId);
        final String title = stream.getName();
        // The raw name is passed because fetchMovie cleans it itself. The callback may run on this
        // thread after a cache hit, or on a pool thread.
        TmdbClient.fetchMovie(title, new TmdbClient.Callback() {
            @Override
            public void onResult(final TmdbClient.MovieDetails details) {
                // Checked before posting to drop stale results early, and checked again on the
                // main thread because focus can change or the fragment can detach while the post
                // waits.
                if (!isAdded() || requestId != infoRequestId) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded() || requestId != infoRequestId) {
                            return;
                        }
                        String overview = safe(details != null ? details.overview : "");
                        if (TextUtils.isEmpty(overview)) {
                            overview = "Sinopse indisponível.";
                        }
                        tvDesc.setText(overview);
                        String poster = safe(details != null ? details.posterUrl : "");
                        // The TMDb poster replaces the stream icon only when one was found;
                        // otherwise the icon loaded earlier stays.
                        if (!TextUtils.isEmpty(poster)) {
                            loadCover(poster, requestId);
                        }
                    }
                });
            }
        });
    }

    private void loadCover(String coverUrl, int requestId) {
        // A stale requestId means a newer row has taken focus, so loading this image would
        // overwrite the current cover.
        if (imgCover == null || requestId != infoRequestId) {
            return;
        }
        // An empty URL shows the default drawable directly. Picasso shows the same drawable while
        // loading and on error.
        if (TextUtils.isEmpty(coverUrl)) {
            imgCover.setImageResource(R.drawable.default_channel_svg);
            return;
        }
        Picasso.get()
                .load(coverUrl)
                .placeholder(R.drawable.default_channel_svg)
                .error(R.drawable.default_channel_svg)
                .into(imgCover);
    }

    private void playVod(MediaRowAdapter.MediaRow row) {
        if (!(row.payload instanceof VodStream)) {
            return;
        }
        // Playback needs a host activity that implements ChannelsFragment.ChannelHost. Without one
        // the click does nothing, as it also does when no URL can be built.
        if (!(getActivity() instanceof ChannelsFragment.ChannelHost)) {
            return;
        }
        String url = StreamUrlHelper.buildMovieUrl(prefs, (VodStream) row.payload);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The VOD flag is set from the URL before playback starts, so that
        // VodPlaybackHelper.stopIfVod can later tell that VOD is playing.
        VodPlaybackHelper.markVodUrl(url);
        ((ChannelsFragment.ChannelHost) getActivity()).playLiveUrl(url);
    }

    /**
     * Null becomes empty and whitespace is trimmed, so equality and isEmpty checks work on the
     * stored values.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
