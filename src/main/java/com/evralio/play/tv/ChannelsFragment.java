/*
 * Drives a TV live-channel browser made of three vertical leanback grids (categories, channels,
 * program guide) and a text panel for the current program. Categories and channels come from
 * cached lists in PreferenceHelper. Two synthetic entries, Recent and Favorites, are put before
 * the provider categories, and each choice becomes a channel list that submitChannelsToList hands
 * to the adapter and mirrors in currentShownChannels for zapping. Focusing or playing a channel
 * looks up its programs in a Realm opened in onCreateView and closed in onDestroyView, fills the
 * guide and forwards a summary to the host through ChannelHost. Categories whose names look adult
 * open only after a ParentalPinFragment success, and adult ids are kept out of the saved last
 * category, last stream and recents.
 */
package com.evralio.play.tv;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.BaseGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.evralio.play.R;
import com.evralio.play.channel.EPGProgram;
import com.evralio.play.channel.GuideAdapter;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.helper.RealmEpgRepository;
import com.evralio.play.models.CategoryModel;
import com.evralio.play.models.EpgProgramRealm;
import com.evralio.play.models.LiveStream;
import com.evralio.play.parental.ParentalPinFragment;
import com.evralio.play.settings.CategoryPrefsHelper;
import com.evralio.play.view.LiveVerticalGridView;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ParentalPinFragment.Callback so the PIN screen can report success and picked
 * categories back to this instance, which it reaches as its target fragment.
 */
public class ChannelsFragment extends Fragment implements ParentalPinFragment.Callback {

    /**
     * Contract for the hosting activity: playLiveUrl is required, while onChannelInfo has an empty
     * default body so a host may skip it.
     */
    public interface ChannelHost {
        void playLiveUrl(String playUrl);

        /**
         * Receives the overlay summary built by sendToHostOverlay, which never passes null
         * strings; the epoch values are 0 whenever no current program was found.
         */
        default void onChannelInfo(
                String channelName,
                String channelNumber,
                String channelExtra,
                String logoUrl,
                String nowTitle,
                String nowStart,
                String nowEnd,
                String nextTitle,
                long nowStartEpoch,
                long nowEndEpoch
        ) {
            // compat (host pode ignorar)
        }
    }

    /**
     * Only set when the attaching context implements ChannelHost; while it is null, playback and
     * overlay updates are silently skipped.
     */
    private ChannelHost host;

    private LiveVerticalGridView rvCategories;
    private LiveVerticalGridView rvChannels;

    private LiveVerticalGridView rvGuide;
    private TextView tvEpgTitle, tvEpgTime, tvEpgDesc;

    /**
     * Provider categories after CategoryPrefsHelper filtering; every adult lookup searches only
     * this list, so the synthetic Recent and Favorites ids never count as adult.
     */
    private final List<CategoryModel> categories = new ArrayList<>();
    private final List<LiveStream> allChannels = new ArrayList<>();

    /**
     * What the category grid shows: Recent at position 0, Favorites at 1, then the contents of
     * categories.
     */
    private final List<CategoryModel> categoriesDisplay = new ArrayList<>();
    /**
     * Synthetic ids that no provider category uses; they are saved as the last category exactly
     * like real ids.
     */
    private static final String FAV_CATEGORY_ID = "__FAV__";
    private static final String RECENT_CATEGORY_ID = "__RECENT__";

    private CategoryAdapter categoryAdapter;
    private ChannelAdapter channelAdapter;
    private GuideAdapter guideAdapter;

    private PreferenceHelper prefs;
    private Realm realm;

    /**
     * Description of the current program from the latest EPG load; both loadEpgForChannel and
     * clearEpgPanel reset it to empty first.
     */
    private String lastNowDesc = "";

    /**
     * Set only by onPinSuccess and held on the instance, so once true every adult category opens
     * without asking for the PIN again until the fragment is recreated.
     */
    private boolean adultUnlockedThisSession = false;
    /**
     * Category that triggered the PIN screen; onPinSuccess prefers it over the id the PIN screen
     * reports.
     */
    private String pendingAdultCategoryId = "";
    /**
     * Set on PIN success and consumed once by onResume, which opens that category; while it is
     * non-empty, loadFromPrefs shows all channels and returns early.
     */
    private String pendingOpenCategoryId = "";

    /**
     * Guards restoreSelectionAndFocus(false); because loadFromPrefs already calls it with true
     * during onCreateView, the onResume call then returns immediately.
     */
    private boolean restoredFocusOnce = false;

    /**
     * Copy of whatever was last submitted to the channel adapter, kept only through
     * submitChannelsToList so zapping walks the same list the user sees.
     */
    private final List<LiveStream> currentShownChannels = new ArrayList<>();
    /**
     * Last stream played by this instance, including adult channels that are never written to
     * prefs, so zapping still continues from an adult channel.
     */
    private String sessionLastStreamId = "";
    /**
     * Armed by every submitChannelsToList; the next time the channel list gains focus it targets
     * row 0 instead of the selected row, and the flag is then cleared.
     */
    private boolean forceTopFocusOnChannelsNextEnter = false;

    public ChannelsFragment() { }

    /**
     * Runs before onCreateView, so prefs is non-null by the time loadFromPrefs and the click
     * handlers need it.
     */
    @Override public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof ChannelHost) host = (ChannelHost) context;
        prefs = new PreferenceHelper(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_channels, container, false);

        // One Realm instance per view lifetime; loadEpgForChannel reads programs through it, and
        // onDestroyView closes it.
        realm = Realm.getDefaultInstance();

        rvCategories = v.findViewById(R.id.rv_categories);
        rvChannels = v.findViewById(R.id.rv_channels);

        rvGuide = v.findViewById(R.id.rv_guide);
        tvEpgTitle = v.findViewById(R.id.tv_epg_title);
        tvEpgTime = v.findViewById(R.id.tv_epg_time);
        tvEpgDesc = v.findViewById(R.id.tv_epg_desc);

        rvCategories.setNumColumns(1);
        rvChannels.setNumColumns(1);
        rvGuide.setNumColumns(1);

        rvCategories.setHasFixedSize(true);
        rvChannels.setHasFixedSize(true);
        rvGuide.setHasFixedSize(true);

        // impede “pular” para o outro lado
        try { rvCategories.setLoop(false); } catch (Throwable ignored) {}
        try { rvChannels.setLoop(false); } catch (Throwable ignored) {}
        try { rvGuide.setLoop(false); } catch (Throwable ignored) {}

        // a lista de canais fica focável e entrega o foco aos itens depois de si
        try { rvChannels.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS); } catch (Throwable ignored) {}
        try { rvChannels.setFocusable(true); } catch (Throwable ignored) {}
        try { rvChannels.setFocusableInTouchMode(true); } catch (Throwable ignored) {}

        // The guide adapter must exist before any loadEpgForChannel call, because that method and
        // clearEpgPanel submit to it.
        guideAdapter = new GuideAdapter();
        rvGuide.setAdapter(guideAdapter);

        guideAdapter.setOnProgramSelectedListener(new GuideAdapter.OnProgramSelectedListener() {
            // Selecting a guide row only rewrites the header panel; the guide list and the host
            // overlay keep showing the channel's current program.
            @Override public void onProgramSelected(EPGProgram selected) {
                if (selected == null) return;
                updateEpgHeader(selected);
            }
        });

        // -------- Categories --------
        categoryAdapter = new CategoryAdapter(new CategoryAdapter.OnCategoryClick() {
            // Branches are checked in order: Recent, Favorites, adult, then regular. An adult
            // category is highlighted but not saved as the last category until the PIN screen
            // passes.
            @Override public void onClick(CategoryModel cat) {

                // A null category becomes "", which is not adult and falls through to
                // filterChannelsByCategory(""), showing every channel.
                String catId = (cat != null) ? safe(cat.getCategoryId()) : "";

                if (RECENT_CATEGORY_ID.equals(catId)) {
                    try { categoryAdapter.setSelectedByCategoryId(catId); } catch (Throwable ignored) {}
                    if (prefs != null) prefs.saveLastLiveCategoryId(catId);

                    filterRecentChannels();
                    return;
                }

                if (FAV_CATEGORY_ID.equals(catId)) {
                    try { categoryAdapter.setSelectedByCategoryId(catId); } catch (Throwable ignored) {}
                    filterFavoriteChannels();
                    return;
                }

                // adulto -> pedir PIN antes de salvar "last category"
                if (isAdultCategory(cat)) {
                    try { categoryAdapter.setSelectedByCategoryId(catId); } catch (Throwable ignored) {}
                    handleAdultCategoryClick(catId);
                    return;
                }

                if (prefs != null) prefs.saveLastLiveCategoryId(catId);

                try { categoryAdapter.setSelectedByCategoryId(catId); } catch (Throwable ignored) {}
                filterChannelsByCategory(catId);
            }
        });

        // -------- Channels --------
        channelAdapter = new ChannelAdapter(new ChannelAdapter.OnChannelClick() {
            // Loads the EPG first, so the panel follows the clicked channel even when missing
            // server, user or password stop playback further down.
            @Override public void onClick(LiveStream ch) {
                if (ch == null) return;

                loadEpgForChannel(ch);

                String dns = safe(prefs.getServerDns());
                String user = safe(prefs.getUsername());
                String pass = safe(prefs.getPassword());
                String streamId = String.valueOf(ch.getStreamId());
                if (TextUtils.isEmpty(dns) || TextUtils.isEmpty(user) || TextUtils.isEmpty(pass) || TextUtils.isEmpty(streamId)) return;

                // Recorded before the adult check so zapInCurrentGrid can step on from an adult
                // channel that is never saved to prefs.
                sessionLastStreamId = streamId;

                // Adult channels are neither highlighted, added to recents nor saved as the last
                // stream, so nothing restores or lists them without a PIN.
                if (!isAdultChannel(ch)) {
                    try { channelAdapter.setSelectedByStreamId(streamId); } catch (Throwable ignored) {}
                }

                // The stream URL is the server with a trailing slash from normalizeUrl, then
                // "live/", user, password and the stream id with ".ts"; stream id 42 ends the URL
                // in "/42.ts".
                String url = normalizeUrl(dns) + "live/" + user + "/" + pass + "/" + streamId + ".ts";

                try {
                    if (prefs != null && !isAdultChannel(ch)) prefs.addRecentLiveStreamId(streamId);
                } catch (Throwable ignored) {}

                if (host != null) host.playLiveUrl(url);

                if (prefs != null && !isAdultChannel(ch)) {
                    prefs.saveLastStreamId(streamId);
                }
            }
        });

        // Moving the D-pad over a channel refreshes the guide, header and host overlay without
        // starting playback.
        channelAdapter.setOnChannelFocusListener(new ChannelAdapter.OnChannelFocus() {
            @Override
            public void onFocus(LiveStream ch) {
                if (ch == null) return;
                loadEpgForChannel(ch);
            }
        });

        rvCategories.setAdapter(categoryAdapter);
        rvChannels.setAdapter(channelAdapter);

        // Quando focar a lista de canais, leva o foco ao item alvo (topo após nova lista)
        rvChannels.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) return;
                focusChannelsWhenEnter();
            }
        });

        // Guia -> Lista (LEFT volta pra lista, SEM perder o foco do canal)
        try {
            rvGuide.setOnKeyInterceptListener(new BaseGridView.OnKeyInterceptListener() {
                // LEFT from the guide is consumed and returns to the selected channel row rather
                // than whichever row is nearest on screen; other keys keep their default handling.
                @Override public boolean onInterceptKeyEvent(KeyEvent event) {
                    if (event == null) return false;
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                        focusChannelsReturnFromGuide();
                        return true;
                    }
                    return false;
                }
            });
        } catch (Throwable ignored) {}

        // Lista -> Guia (RIGHT vai pro EPG direto)
        try {
            rvChannels.setOnKeyInterceptListener(new BaseGridView.OnKeyInterceptListener() {
                // RIGHT from the channel list is always consumed; when the guide is empty
                // focusGuideWhenEnter does nothing, so focus stays on the channel.
                @Override public boolean onInterceptKeyEvent(KeyEvent event) {
                    if (event == null) return false;
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        focusGuideWhenEnter();
                        return true;
                    }
                    return false;
                }
            });
        } catch (Throwable ignored) {}

        // Must run after both adapters are attached, because it submits categories and channels to
        // them.
        loadFromPrefs();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // depois de PIN -> abre a categoria adulta direto
        if (!TextUtils.isEmpty(pendingOpenCategoryId)) {
            final String toOpen = pendingOpenCategoryId;
            pendingOpenCategoryId = "";

            // An adult category is opened here but never saved, so a later loadFromPrefs cannot
            // reopen it.
            if (prefs != null && !isAdultCategoryId(toOpen)) {
                prefs.saveLastLiveCategoryId(toOpen);
            }

            try { categoryAdapter.setSelectedByCategoryId(toOpen); } catch (Throwable ignored) {}
            filterChannelsByCategory(toOpen);
        }

        restoreSelectionAndFocus(false);
    }

    /**
     * Reapplies the saved category and stream selections, then on the next frame focuses the
     * selected channel row; when no channel is selected, it focuses the selected category instead.
     */
    public void requestFocusOnLastSelection() {
        if (rvChannels == null || rvCategories == null || prefs == null) return;

        final String lastCat = safe(prefs.getLastLiveCategoryId());
        final String lastStream = prefs.getLastStreamId();

        try {
            if (!TextUtils.isEmpty(lastCat)) categoryAdapter.setSelectedByCategoryId(lastCat);
        } catch (Throwable ignored) {}

        try {
            if (!TextUtils.isEmpty(lastStream)) channelAdapter.setSelectedByStreamId(lastStream);
        } catch (Throwable ignored) {}

        // Posting lets the adapter's new selection reach layout before the row's ViewHolder is
        // looked up.
        rvChannels.post(new Runnable() {
            @Override public void run() {
                try {
                    int pos = (channelAdapter != null) ? channelAdapter.getSelectedPosition() : RecyclerView.NO_POSITION;
                    if (pos != RecyclerView.NO_POSITION) {
                        try { rvChannels.setSelectedPosition(pos); } catch (Throwable ignored) {}
                        rvChannels.scrollToPosition(pos);

                        RecyclerView.ViewHolder vh = rvChannels.findViewHolderForAdapterPosition(pos);
                        if (vh != null && vh.itemView != null) {
                            try { vh.itemView.setFocusable(true); } catch (Throwable ignored) {}
                            try { vh.itemView.setFocusableInTouchMode(true); } catch (Throwable ignored) {}
                            vh.itemView.requestFocus();
                        } else {
                            // The row is not laid out yet; focusing the list triggers its focus
                            // listener, which picks a row through focusChannelsWhenEnter.
                            rvChannels.requestFocus();
                        }
                        return;
                    }

                    int cpos = (categoryAdapter != null) ? categoryAdapter.getSelectedPosition() : RecyclerView.NO_POSITION;
                    if (cpos != RecyclerView.NO_POSITION) {
                        try { rvCategories.setSelectedPosition(cpos); } catch (Throwable ignored) {}
                        rvCategories.scrollToPosition(cpos);

                        RecyclerView.ViewHolder cvh = rvCategories.findViewHolderForAdapterPosition(cpos);
                        if (cvh != null && cvh.itemView != null) cvh.itemView.requestFocus();
                        else rvCategories.requestFocus();
                    }
                } catch (Throwable ignored) {}
            }
        });
    }

    // ---------------- PREFS / LISTS ----------------

    private void loadFromPrefs() {
        // Rebuilds both lists from the cached prefs, adds the synthetic categories, picks which
        // channel list to show first, loads EPG for the last played channel and restores focus.
        List<CategoryModel> cats = prefs.getLiveCategories();
        List<LiveStream> chans = prefs.getLiveStreams();

        categories.clear();
        allChannels.clear();

        if (cats != null) categories.addAll(cats);
        if (chans != null) allChannels.addAll(chans);

        // No result is kept from this call, so any filtering it does must act on categories in
        // place before display and adult lookups use it.
        CategoryPrefsHelper.applyLiveFilters(requireContext(), categories);

        categoriesDisplay.clear();

        // Recent always comes first and Favorites second, ahead of every provider category.
        CategoryModel recent = new CategoryModel();
        try {
            recent.setCategoryId(RECENT_CATEGORY_ID);
            recent.setCategoryName("\uD83D\uDD52 Recentes");
        } catch (Throwable ignored) {}
        categoriesDisplay.add(recent);

        CategoryModel fav = new CategoryModel();
        try { fav.setCategoryId(FAV_CATEGORY_ID); fav.setCategoryName("⭐ Favoritos"); } catch (Throwable ignored) {}
        categoriesDisplay.add(fav);

        if (categories != null) categoriesDisplay.addAll(categories);

        categoryAdapter.submit(categoriesDisplay);

        String lastCat = (prefs != null) ? safe(prefs.getLastLiveCategoryId()) : "";

        // A saved adult category is replaced by Recent and written back, so startup never reopens
        // adult content without the PIN.
        if (!TextUtils.isEmpty(lastCat) && isAdultCategoryId(lastCat)) {
            lastCat = RECENT_CATEGORY_ID;
            try { if (prefs != null) prefs.saveLastLiveCategoryId(lastCat); } catch (Throwable ignored) {}
        }

        if (!TextUtils.isEmpty(lastCat)) {
            try { categoryAdapter.setSelectedByCategoryId(lastCat); } catch (Throwable ignored) {}
        }

        // After a PIN success the view is rebuilt with all channels, and onResume then opens the
        // unlocked category; restoring focus is skipped on this path.
        if (!TextUtils.isEmpty(pendingOpenCategoryId)) {
            submitChannelsToList(allChannels);

            String last = (prefs != null) ? prefs.getLastStreamId() : null;
            if (!TextUtils.isEmpty(last)) {
                try { channelAdapter.setSelectedByStreamId(last); } catch (Throwable ignored) {}
            }
            return;
        }

        if (RECENT_CATEGORY_ID.equals(lastCat)) {
            filterRecentChannels();
        } else if (FAV_CATEGORY_ID.equals(lastCat)) {
            filterFavoriteChannels();
        } else if (!categories.isEmpty()) {
            // With no saved category and an adult first category, all channels but the adult ones are
            // shown instead, so no adult channel is listed without a PIN.
            String openCat = !TextUtils.isEmpty(lastCat) ? lastCat : safe(categories.get(0).getCategoryId());
            CategoryModel first = categories.get(0);
            if (TextUtils.isEmpty(lastCat) && first != null && isAdultCategory(first)) {
                List<LiveStream> notAdult = new ArrayList<>();
                for (LiveStream s : allChannels) if (s != null && !isAdultChannel(s)) notAdult.add(s);
                submitChannelsToList(notAdult);
            } else {
                filterChannelsByCategory(openCat);
            }
        } else {
            // With no categories at all, the full channel list is shown.
            submitChannelsToList(allChannels);
        }

        // Runs after the filter methods, which already loaded EPG for the first shown channel. The
        // panel therefore ends on the last played channel when it exists in allChannels, even if
        // it isn't in the shown list; if the saved id is not found, the filter's EPG stays.
        String last = prefs.getLastStreamId();
        if (!TextUtils.isEmpty(last)) {
            LiveStream found = null;
            for (int i = 0; i < allChannels.size(); i++) {
                LiveStream s = allChannels.get(i);
                if (s != null && String.valueOf(s.getStreamId()).equals(last)) { found = s; break; }
            }
            if (found != null) loadEpgForChannel(found);
        } else {
            if (!allChannels.isEmpty()) loadEpgForChannel(allChannels.get(0));
        }

        // Passes true to bypass the once-only guard, so every full reload restores selection and
        // focus.
        restoreSelectionAndFocus(true);
    }

    /**
     * The only place the channel list changes, keeping currentShownChannels in step with the
     * adapter and arming top focus for the next entry; null clears the mirror.
     */
    private void submitChannelsToList(@Nullable List<LiveStream> list) {
        channelAdapter.submit(list);
        currentShownChannels.clear();
        if (list != null) currentShownChannels.addAll(list);
        forceTopFocusOnChannelsNextEnter = true;
    }

    private void filterChannelsByCategory(@Nullable String categoryId) {
        // Non-adult ids, synthetic ones included, are saved here; adult ids are skipped because
        // isAdultCategoryId finds them in categories.
        if (prefs != null && !isAdultCategoryId(categoryId)) prefs.saveLastLiveCategoryId(categoryId);

        // An empty id means no filter: all channels are shown, the last stream is reselected and
        // the EPG panel is left as it was.
        if (TextUtils.isEmpty(categoryId)) {
            submitChannelsToList(allChannels);

            String last = (prefs != null) ? prefs.getLastStreamId() : null;
            if (!TextUtils.isEmpty(last)) {
                try { channelAdapter.setSelectedByStreamId(last); } catch (Throwable ignored) {}
            }
            ensureChannelSelectionForList(allChannels);
            return;
        }

        final List<LiveStream> filtered = new ArrayList<>();
        for (int i = 0; i < allChannels.size(); i++) {
            LiveStream s = allChannels.get(i);
            if (s == null) continue;
            String cid = safe(s.getCategoryId());
            // The channel's category id is trimmed; categoryId is compared as given.
            if (categoryId.equals(cid)) filtered.add(s);
        }

        submitChannelsToList(filtered);

        // Reselects the last played stream when it is in the new list;
        // ensureChannelSelectionForList then covers a missing or out-of-range selection.
        String lastStream = (prefs != null) ? prefs.getLastStreamId() : null;
        if (!TextUtils.isEmpty(lastStream)) {
            try { channelAdapter.setSelectedByStreamId(lastStream); } catch (Throwable ignored) {}
        }

        ensureChannelSelectionForList(filtered);

        // EPG follows the first listed channel, not the selected one; an empty list clears the
        // panel and tells the host there is no EPG, with "-" as the next title.
        if (!filtered.isEmpty()) {
            loadEpgForChannel(filtered.get(0));
        } else {
            clearEpgPanel();
            sendToHostOverlay("", "", "", "", "Sem EPG", "", "", "-", 0, 0);
        }
    }

    private void filterFavoriteChannels() {
        // Favorites keep allChannels order, not the order they were marked; ids of 0 or below are
        // skipped before the favorite lookup, and no adult check is made.
        if (prefs != null) prefs.saveLastLiveCategoryId(FAV_CATEGORY_ID);

        final List<LiveStream> favs = new ArrayList<>();
        for (int i = 0; i < allChannels.size(); i++) {
            LiveStream s = allChannels.get(i);
            if (s == null) continue;
            int sid = s.getStreamId();
            if (sid <= 0) continue;
            if (prefs != null && prefs.isFavoriteLive(sid)) favs.add(s);
        }

        submitChannelsToList(favs);

        String lastStream = (prefs != null) ? prefs.getLastStreamId() : null;
        if (!TextUtils.isEmpty(lastStream)) {
            try { channelAdapter.setSelectedByStreamId(lastStream); } catch (Throwable ignored) {}
        }

        ensureChannelSelectionForList(favs);

        if (!favs.isEmpty()) {
            loadEpgForChannel(favs.get(0));
        } else {
            clearEpgPanel();
            sendToHostOverlay("", "", "", "", "Sem EPG", "", "", "-", 0, 0);
        }
    }

    private void filterRecentChannels() {
        // Recents keep the stored id order; ids that no longer match a channel, and adult
        // channels, are dropped.
        if (prefs != null) prefs.saveLastLiveCategoryId(RECENT_CATEGORY_ID);

        List<String> recentIds = (prefs != null) ? prefs.getRecentLiveStreamIds() : (new ArrayList<>());
        final List<LiveStream> recents = new ArrayList<>();

        if (recentIds != null) {
            for (int i = 0; i < recentIds.size(); i++) {
                String sid = recentIds.get(i);
                if (TextUtils.isEmpty(sid)) continue;

                LiveStream found = findChannelByStreamId(sid);
                if (found != null && !isAdultChannel(found)) recents.add(found);
            }
        }

        submitChannelsToList(recents);

        String lastStream = (prefs != null) ? prefs.getLastStreamId() : null;
        if (!TextUtils.isEmpty(lastStream)) {
            try { channelAdapter.setSelectedByStreamId(lastStream); } catch (Throwable ignored) {}
        }

        ensureChannelSelectionForList(recents);

        if (!recents.isEmpty()) {
            loadEpgForChannel(recents.get(0));
        } else {
            clearEpgPanel();
            // An empty recent list clears the panel and shows "Sem recentes" in the overlay.
            sendToHostOverlay("", "", "", "", "Sem recentes", "", "", "-", 0, 0);
        }
    }

    /**
     * Linear scan comparing text forms, returning the first match: "7" matches stream 7, but "007"
     * does not, since String.valueOf(7) is "7".
     */
    private LiveStream findChannelByStreamId(String sid) {
        if (TextUtils.isEmpty(sid)) return null;
        for (int i = 0; i < allChannels.size(); i++) {
            LiveStream s = allChannels.get(i);
            if (s == null) continue;
            if (sid.equals(String.valueOf(s.getStreamId()))) return s;
        }
        return null;
    }

    /**
     * Leaves an existing selection alone when its position fits inside the list; otherwise it
     * selects the first non-adult channel. For example, a selection at 5 against a 3-channel list
     * falls through and picks the first non-adult entry; if every entry is adult, nothing is
     * selected.
     */
    private void ensureChannelSelectionForList(@Nullable List<LiveStream> list) {
        if (list == null || list.isEmpty()) return;
        if (channelAdapter == null) return;

        try {
            int pos = channelAdapter.getSelectedPosition();
            if (pos != RecyclerView.NO_POSITION && pos < list.size()) return;
        } catch (Throwable ignored) {}

        for (int i = 0; i < list.size(); i++) {
            LiveStream s = list.get(i);
            if (s == null) continue;
            if (isAdultChannel(s)) continue;

            String sid = String.valueOf(s.getStreamId());
            if (TextUtils.isEmpty(sid)) continue;

            try { channelAdapter.setSelectedByStreamId(sid); } catch (Throwable ignored) {}
            return;
        }
    }

    /**
     * Chooses the row when focus enters the channel list: 0 right after a new list, else the
     * selected row. A selection of 12 in a 10-row list, or no selection at all, falls back to 0.
     */
    private void focusChannelsWhenEnter() {
        if (rvChannels == null || channelAdapter == null) return;
        RecyclerView.Adapter a = rvChannels.getAdapter();
        if (a == null || a.getItemCount() <= 0) return;

        final int count = a.getItemCount();

        int targetPos;
        if (forceTopFocusOnChannelsNextEnter) {
            targetPos = 0;
        } else {
            targetPos = channelAdapter.getSelectedPosition();
            if (targetPos == RecyclerView.NO_POSITION || targetPos >= count) targetPos = 0;
        }

        forceTopFocusOnChannelsNextEnter = false;
        focusChannelsAtPosition(targetPos);
    }

    /**
     * Prefers the adapter's selection, then the grid's own selected position, then row 0; with an
     * empty channel list, focus goes back to the categories instead.
     */
    private void focusChannelsReturnFromGuide() {
        if (rvChannels == null || rvGuide == null) return;

        RecyclerView.Adapter a = rvChannels.getAdapter();
        if (a == null || a.getItemCount() <= 0) {
            if (rvCategories != null) rvCategories.requestFocus();
            return;
        }

        int targetPos = RecyclerView.NO_POSITION;
        try { targetPos = (channelAdapter != null) ? channelAdapter.getSelectedPosition() : RecyclerView.NO_POSITION; } catch (Throwable ignored) {}
        if (targetPos == RecyclerView.NO_POSITION) {
            try { targetPos = rvChannels.getSelectedPosition(); } catch (Throwable ignored) {}
        }
        if (targetPos == RecyclerView.NO_POSITION || targetPos >= a.getItemCount()) targetPos = 0;

        focusChannelsAtPosition(targetPos);
    }

    /**
     * Clamps the wanted row into range (15 with 10 rows becomes 9, -1 becomes 0), selects and
     * scrolls to it, then focuses the row once it is laid out.
     */
    private void focusChannelsAtPosition(int posWanted) {
        final LiveVerticalGridView list = rvChannels;
        if (list == null) return;

        RecyclerView.Adapter a = list.getAdapter();
        if (a == null || a.getItemCount() <= 0) return;

        final int count = a.getItemCount();
        int pos = posWanted;
        if (pos < 0) pos = 0;
        if (pos >= count) pos = count - 1;

        final int fpos = pos;

        try { list.setSelectedPosition(fpos); } catch (Throwable ignored) {}
        try { list.scrollToPosition(fpos); } catch (Throwable ignored) {}

        // Right after scrolling, the row may not have a ViewHolder yet, so the lookup is retried
        // one more frame later before falling back to focusing the list itself.
        list.post(new Runnable() {
            @Override public void run() {
                try {
                    RecyclerView.ViewHolder vh = list.findViewHolderForAdapterPosition(fpos);
                    if (vh != null && vh.itemView != null) {
                        try { vh.itemView.setFocusable(true); } catch (Throwable ignored) {}
                        try { vh.itemView.setFocusableInTouchMode(true); } catch (Throwable ignored) {}
                        vh.itemView.requestFocus();
                        return;
                    }
                } catch (Throwable ignored) {}

                list.post(new Runnable() {
                    @Override public void run() {
                        try {
                            RecyclerView.ViewHolder vh2 = list.findViewHolderForAdapterPosition(fpos);
                            if (vh2 != null && vh2.itemView != null) {
                                try { vh2.itemView.setFocusable(true); } catch (Throwable ignored) {}
                                try { vh2.itemView.setFocusableInTouchMode(true); } catch (Throwable ignored) {}
                                vh2.itemView.requestFocus();
                                return;
                            }
                        } catch (Throwable ignored) {}

                        try { list.requestFocus(); } catch (Throwable ignored) {}
                    }
                });
            }
        });
    }

    /**
     * Re-enters the guide at its own last selected position, which is kept between visits; a
     * missing or stale position past the end becomes 0, and an empty guide is left alone.
     */
    private void focusGuideWhenEnter() {
        if (rvGuide == null) return;
        RecyclerView.Adapter a = rvGuide.getAdapter();
        if (a == null || a.getItemCount() <= 0) return;

        int pos = 0;
        try {
            int sp = rvGuide.getSelectedPosition();
            if (sp != RecyclerView.NO_POSITION && sp < a.getItemCount()) pos = sp;
        } catch (Throwable ignored) {}

        focusGuideAtPosition(pos);
    }

    /**
     * Same clamp, select, scroll and two-frame retry as focusChannelsAtPosition, applied to the
     * guide; the final fallback focuses the guide grid.
     */
    private void focusGuideAtPosition(int posWanted) {
        final LiveVerticalGridView list = rvGuide;
        if (list == null) return;

        RecyclerView.Adapter a = list.getAdapter();
        if (a == null || a.getItemCount() <= 0) return;

        final int count = a.getItemCount();
        int pos = posWanted;
        if (pos < 0) pos = 0;
        if (pos >= count) pos = count - 1;

        final int fpos = pos;

        try { list.setSelectedPosition(fpos); } catch (Throwable ignored) {}
        try { list.scrollToPosition(fpos); } catch (Throwable ignored) {}

        list.post(new Runnable() {
            @Override public void run() {
                try {
                    RecyclerView.ViewHolder vh = list.findViewHolderForAdapterPosition(fpos);
                    if (vh != null && vh.itemView != null) {
                        try { vh.itemView.setFocusable(true); } catch (Throwable ignored) {}
                        try { vh.itemView.setFocusableInTouchMode(true); } catch (Throwable ignored) {}
                        vh.itemView.requestFocus();
                        return;
                    }
                } catch (Throwable ignored) {}

                list.post(new Runnable() {
                    @Override public void run() {
                        try {
                            RecyclerView.ViewHolder vh2 = list.findViewHolderForAdapterPosition(fpos);
                            if (vh2 != null && vh2.itemView != null) {
                                try { vh2.itemView.setFocusable(true); } catch (Throwable ignored) {}
                                try { vh2.itemView.setFocusableInTouchMode(true); } catch (Throwable ignored) {}
                                vh2.itemView.requestFocus();
                                return;
                            }
                        } catch (Throwable ignored) {}

                        try { list.requestFocus(); } catch (Throwable ignored) {}
                    }
                });
            }
        });
    }

    /**
     * Searches only provider categories, comparing each trimmed stored id with catId as given, so
     * the synthetic ids always return null.
     */
    private CategoryModel findCategoryById(@Nullable String catId) {
        if (TextUtils.isEmpty(catId)) return null;
        for (int i = 0; i < categories.size(); i++) {
            CategoryModel c = categories.get(i);
            if (c == null) continue;
            if (catId.equals(safe(c.getCategoryId()))) return c;
        }
        return null;
    }

    /**
     * A null id becomes ""; after an unlock in this instance the category opens at once, otherwise
     * the PIN screen is shown first.
     */
    private void handleAdultCategoryClick(@Nullable String adultCatId) {
        pendingAdultCategoryId = (adultCatId == null) ? "" : adultCatId;

        try { categoryAdapter.setSelectedByCategoryId(pendingAdultCategoryId); } catch (Throwable ignored) {}

        if (adultUnlockedThisSession) {
            filterChannelsByCategory(pendingAdultCategoryId);
            return;
        }

        openParentalPinScreen(pendingAdultCategoryId);
    }

    /**
     * Replaces the main container and adds the PIN screen to the back stack, so going back returns
     * here; this fragment is set as target with request code 101 so callbacks reach it. Nothing
     * happens when the fragment is detached.
     */
    private void openParentalPinScreen(@Nullable String catId) {
        // abre a tela de PIN substituindo o conteúdo principal
        if (getActivity() == null) return;
        ParentalPinFragment f = ParentalPinFragment.newInstance(catId);
        f.setTargetFragment(ChannelsFragment.this, 101);

        getActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_active_fragment, f)
                .addToBackStack("pin_parental")
                .commitAllowingStateLoss();
    }

    @Override
    public void onPinSuccess(String pendingCategoryId) {
        adultUnlockedThisSession = true;

        String catId = safe(pendingAdultCategoryId);
        if (TextUtils.isEmpty(catId)) catId = safe(pendingCategoryId);

        pendingOpenCategoryId = catId;

        try { categoryAdapter.setSelectedByCategoryId(catId); } catch (Throwable ignored) {}
    }

    @Override
    public void onCategoryPicked(@Nullable String categoryId) {
        final String catId = (categoryId == null) ? "" : categoryId;

        if (RECENT_CATEGORY_ID.equals(catId)) {
            try { categoryAdapter.setSelectedByCategoryId(catId); } catch (Throwable ignored) {}
            if (prefs != null) prefs.saveLastLiveCategoryId(catId);
            filterRecentChannels();
            return;
        }

        if (FAV_CATEGORY_ID.equals(catId)) {
            try { categoryAdapter.setSelectedByCategoryId(catId); } catch (Throwable ignored) {}
            filterFavoriteChannels();
            return;
        }

        // não salva categoria adulta (evita “vazar” no lastCat)
        final CategoryModel picked = findCategoryById(catId);
        if (prefs != null) {
            if (picked == null || !isAdultCategory(picked)) {
                prefs.saveLastLiveCategoryId(catId);
            }
        }

        try { categoryAdapter.setSelectedByCategoryId(catId); } catch (Throwable ignored) {}

        // se for adulta, abre e cai no PIN
        if (picked != null && isAdultCategory(picked)) {
            handleAdultCategoryClick(catId);
            return;
        }

        filterChannelsByCategory(catId);
    }

    /**
     * Plays the next or previous channel of the shown list, or of all channels when nothing is
     * shown, wrapping at both ends. The current channel is this session's last play, else the
     * saved last stream; if it isn't in the list, index 0 is used, so next plays index 1 and
     * previous plays the last entry.
     */
    public boolean zapInCurrentGrid(boolean next) {
        if (prefs == null) return false;

        List<LiveStream> grid = currentShownChannels;
        if (grid == null || grid.isEmpty()) grid = allChannels;
        if (grid == null || grid.isEmpty()) return false;

        String currentId = !TextUtils.isEmpty(sessionLastStreamId) ? sessionLastStreamId : prefs.getLastStreamId();
        int idx = -1;

        if (!TextUtils.isEmpty(currentId)) {
            for (int i = 0; i < grid.size(); i++) {
                LiveStream s = grid.get(i);
                if (s == null) continue;
                if (currentId.equals(String.valueOf(s.getStreamId()))) { idx = i; break; }
            }
        }

        if (idx < 0) idx = 0;

        // With 5 channels and the current one at index 4, next gives 5, which wraps to 0; previous
        // from index 0 wraps to 4.
        int newIdx = next ? idx + 1 : idx - 1;
        if (newIdx < 0) newIdx = grid.size() - 1;
        if (newIdx >= grid.size()) newIdx = 0;

        LiveStream ch = grid.get(newIdx);
        if (ch == null) return false;

        // Returns true once a channel is chosen, even if playChannelInternal then stops because
        // server, user or password is empty.
        playChannelInternal(ch);
        return true;
    }

    /**
     * Repeats the channel click steps for zapping: EPG first, the credential check, the session
     * id, then selection, recents, playback and the saved last stream for non-adult channels.
     */
    private void playChannelInternal(@Nullable LiveStream ch) {
        if (ch == null || prefs == null) return;

        loadEpgForChannel(ch);

        String dns = safe(prefs.getServerDns());
        String user = safe(prefs.getUsername());
        String pass = safe(prefs.getPassword());
        String streamId = String.valueOf(ch.getStreamId());
        if (TextUtils.isEmpty(dns) || TextUtils.isEmpty(user) || TextUtils.isEmpty(pass) || TextUtils.isEmpty(streamId)) return;

        sessionLastStreamId = streamId;

        if (!isAdultChannel(ch)) {
            try { channelAdapter.setSelectedByStreamId(streamId); } catch (Throwable ignored) {}
        }

        String url = normalizeUrl(dns) + "live/" + user + "/" + pass + "/" + streamId + ".ts";

        try {
            if (prefs != null && !isAdultChannel(ch)) prefs.addRecentLiveStreamId(streamId);
        } catch (Throwable ignored) {}

        if (host != null) host.playLiveUrl(url);

        if (prefs != null && !isAdultChannel(ch)) {
            prefs.saveLastStreamId(streamId);
        }
    }

    /**
     * Reselects the saved category and stream and scrolls both grids to them; the channel row gets
     * focus only if it is already laid out, and the category grid is scrolled but never focused.
     */
    private void restoreSelectionAndFocus(boolean fromInitialLoad) {
        if (!fromInitialLoad && restoredFocusOnce) return;
        restoredFocusOnce = true;

        if (rvCategories == null || rvChannels == null) return;

        final String lastCat = (prefs != null) ? safe(prefs.getLastLiveCategoryId()) : "";
        final String lastStream = (prefs != null) ? prefs.getLastStreamId() : null;

        if (!TextUtils.isEmpty(lastCat)) {
            try { categoryAdapter.setSelectedByCategoryId(lastCat); } catch (Throwable ignored) {}
        }

        if (!TextUtils.isEmpty(lastStream)) {
            try { channelAdapter.setSelectedByStreamId(lastStream); } catch (Throwable ignored) {}
        }

        rvChannels.post(new Runnable() {
            @Override public void run() {
                try {
                    int pos = channelAdapter.getSelectedPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        try { rvChannels.setSelectedPosition(pos); } catch (Throwable ignored) {}
                        rvChannels.scrollToPosition(pos);

                        RecyclerView.ViewHolder vh = rvChannels.findViewHolderForAdapterPosition(pos);
                        if (vh != null && vh.itemView != null) {
                            try { vh.itemView.setFocusable(true); } catch (Throwable ignored) {}
                            try { vh.itemView.setFocusableInTouchMode(true); } catch (Throwable ignored) {}
                            vh.itemView.requestFocus();
                        }
                    }
                } catch (Throwable ignored) {}
            }
        });

        rvCategories.post(new Runnable() {
            @Override public void run() {
                try {
                    int pos = categoryAdapter.getSelectedPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        try { rvCategories.setSelectedPosition(pos); } catch (Throwable ignored) {}
                        rvCategories.scrollToPosition(pos);
                    }
                } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Fills the header, guide and host overlay for one channel, shown in the overlay as "#" plus
     * its stream id. A channel without an EPG id clears the panel and sends its name and logo with
     * "Sem EPG".
     */
    private void loadEpgForChannel(@Nullable LiveStream ch) {
        if (ch == null) return;

        String epgChannelId = safe(ch.getEpgChannelId());
        String channelName = safe(ch.getName());
        String channelNumber = "#" + ch.getStreamId();
        String channelExtra = "";
        String logoUrl = safe(ch.getStreamIcon());

        if (TextUtils.isEmpty(epgChannelId)) {
            clearEpgPanel();
            sendToHostOverlay(channelName, channelNumber, channelExtra, logoUrl, "Sem EPG", "", "", "-", 0, 0);
            return;
        }

        // Needs the Realm opened in onCreateView; a null result leaves the defaults, "Sem EPG"
        // with zero epochs, for the overlay.
        EpgProgramRealm current = RealmEpgRepository.getCurrentProgram(realm, epgChannelId);

        String nowTitle = "Sem EPG";
        String nowStart = "";
        String nowEnd = "";
        long nowStartEpoch = 0;
        long nowEndEpoch = 0;

        lastNowDesc = "";

        if (current != null) {
            nowTitle = safe(current.getTitle());
            nowStart = safe(current.getStartStr());
            nowEnd = safe(current.getEndStr());
            nowStartEpoch = current.getStartEpoch();
            nowEndEpoch = current.getEndEpoch();

            lastNowDesc = safe(current.getDesc());

            EPGProgram nowP = new EPGProgram(nowTitle, nowStart, nowEnd, lastNowDesc);
            updateEpgHeader(nowP);

        } else {
            tvEpgTitle.setText("Sem EPG");
            tvEpgTime.setText("Duração: --:-- - --:--");
            tvEpgDesc.setText("");
        }

        RealmResults<EpgProgramRealm> list = RealmEpgRepository.getUpcomingPrograms(realm, epgChannelId);

        List<EPGProgram> out = new ArrayList<>();
        String nextTitle = "-";

        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                EpgProgramRealm r = list.get(i);
                if (r == null) continue;

                out.add(new EPGProgram(
                        safe(r.getTitle()),
                        safe(r.getStartStr()),
                        safe(r.getEndStr()),
                        safe(r.getDesc())
                ));
            }

            // The next title is the second upcoming entry when there are at least two, else the
            // only one, else "-"; with entries A, B and C it is B.
            if (list.size() > 1) {
                EpgProgramRealm nextReal = list.get(1);
                if (nextReal != null) nextTitle = safe(nextReal.getTitle());
            } else if (list.size() == 1) {
                EpgProgramRealm only = list.get(0);
                if (only != null) nextTitle = safe(only.getTitle());
            }
        }

        guideAdapter.submit(out);

        sendToHostOverlay(channelName, channelNumber, channelExtra, logoUrl, nowTitle, nowStart, nowEnd, nextTitle, nowStartEpoch, nowEndEpoch);
    }

    /**
     * Turns any null string into "" before calling the host, and does nothing when no host is
     * attached.
     */
    private void sendToHostOverlay(
            String channelName,
            String channelNumber,
            String channelExtra,
            String logoUrl,
            String nowTitle,
            String nowStart,
            String nowEnd,
            String nextTitle,
            long nowStartEpoch,
            long nowEndEpoch
    ) {
        if (host == null) return;

        host.onChannelInfo(
                channelName != null ? channelName : "",
                channelNumber != null ? channelNumber : "",
                channelExtra != null ? channelExtra : "",
                logoUrl != null ? logoUrl : "",
                nowTitle != null ? nowTitle : "",
                nowStart != null ? nowStart : "",
                nowEnd != null ? nowEnd : "",
                nextTitle != null ? nextTitle : "",
                nowStartEpoch,
                nowEndEpoch
        );
    }

    /**
     * Missing times show as "--:--": start "20:00" with an empty end gives "Duração: 20:00 -
     * --:--".
     */
    private void updateEpgHeader(@Nullable EPGProgram p) {
        if (p == null) return;

        tvEpgTitle.setText(safe(p.getTitle()));

        String st = safe(p.getStart());
        String en = safe(p.getEnd());
        String dur = "Duração: " + (TextUtils.isEmpty(st) ? "--:--" : st) + " - " + (TextUtils.isEmpty(en) ? "--:--" : en);
        tvEpgTime.setText(dur);

        tvEpgDesc.setText(safe(p.getDesc()));
    }

    /**
     * Resets the header to placeholders and empties the guide; the host overlay is left for the
     * caller to update.
     */
    private void clearEpgPanel() {
        tvEpgTitle.setText("Sem EPG");
        tvEpgTime.setText("Duração: --:-- - --:--");
        tvEpgDesc.setText("");
        guideAdapter.submit(new ArrayList<>());
        lastNowDesc = "";
    }

    /**
     * Null becomes "" and other text is trimmed, so " 12 " becomes "12"; most id comparisons in
     * this class rely on these trimmed values.
     */
    private String safe(String s) { return (s == null) ? "" : s.trim(); }

    /**
     * Trims and ensures one trailing slash so "live/" can be appended directly: "host:80" becomes
     * "host:80/", while a value already ending in "/" stays the same; null or blank gives "".
     */
    private String normalizeUrl(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.length() == 0) return "";
        if (!s.endsWith("/")) s = s + "/";
        return s;
    }

    @Override
    public void onDestroyView() {
        // Closes the Realm opened in onCreateView; the next onCreateView opens a fresh one.
        super.onDestroyView();
        try {
            if (realm != null && !realm.isClosed()) realm.close();
        } catch (Throwable ignored) {}
        realm = null;
    }

    /**
     * Case-insensitive substring match on the trimmed category name against fixed keywords, so
     * "Adultos HD" and "Canais +18" both count as adult.
     */
    private boolean isAdultCategory(@Nullable CategoryModel cat) {
        if (cat == null) return false;
        String name = safe(cat.getCategoryName()).toLowerCase();
        return name.contains("adult")
                || name.contains("adulto")
                || name.contains("adultos")
                || name.contains("xxx")
                || name.contains("+18")
                || name.contains("18+")
                || name.contains("porn")
                || name.contains("sexo")
                || name.contains("erotic")
                || name.contains("erotico");
    }

    /**
     * Empty or unknown ids, including the synthetic Recent and Favorites ids, count as non-adult.
     */
    private boolean isAdultCategoryId(@Nullable String catId) {
        if (TextUtils.isEmpty(catId)) return false;
        CategoryModel model = findCategoryById(catId);
        if (model != null) return isAdultCategory(model);
        return false;
    }

    /**
     * Judged through the channel's category: a channel with no category id, or one whose category
     * isn't in categories, counts as non-adult.
     */
    private boolean isAdultChannel(@Nullable LiveStream ch) {
        if (ch == null) return false;
        String catId = safe(ch.getCategoryId());
        if (TextUtils.isEmpty(catId)) return false;
        CategoryModel model = findCategoryById(catId);
        if (model != null) return isAdultCategory(model);
        return false;
    }
}
