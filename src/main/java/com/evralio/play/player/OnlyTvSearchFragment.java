/*
 * Searches the live streams stored in PreferenceHelper as the user types on an on-screen keyboard,
 * then plays the chosen channel through the hosting activity. onCreateView runs a fixed sequence:
 * load every channel, attach the keyboard handlers, then filter with an empty query so the full
 * list appears. Each character key and backspace goes through appendChar or backspace. These
 * rewrite the query field and rerun applyFilter over allChannels, which pushes the matches into
 * the adapter. A result click builds a stream URL from the stored server details and hands it to
 * SearchHost.playLiveUrl. The userWantsResultsFocus flag decides whether refreshed results take
 * focus.
 */
package com.evralio.play.player;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.VerticalGridView;

import com.evralio.play.R;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.models.LiveStream;

import java.util.ArrayList;
import java.util.List;

public class OnlyTvSearchFragment extends Fragment {

    /**
     * Picked up in onAttach only when the context implements it. The focus callback has an empty
     * default, so a host needs only playLiveUrl.
     */
    public interface SearchHost {
        void playLiveUrl(@NonNull String url);
        default void onSearchChannelFocused(@Nullable LiveStream ch) {
        }
    }

    private static final String TAG = "OnlyTvSearchFragment";

    private SearchHost host;
    private PreferenceHelper prefs;

    private EditText edtQuery;
    private View tecladoInclude;
    private VerticalGridView rvResults; // TV-friendly
    private OnlyTvSearchResultAdapter adapter;

    /**
     * A full snapshot, reloaded each time the view is created. filtered is rebuilt on every
     * applyFilter, and submit copies it into the adapter's own list, so reusing this list is
     * harmless.
     */
    private final List<LiveStream> allChannels = new ArrayList<>();
    private final List<LiveStream> filtered = new ArrayList<>();

    // Se true, ao filtrar/atualizar a lista, move o foco para os resultados
    private boolean userWantsResultsFocus = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // When the context does not implement SearchHost, host stays null and playChannel ignores
        // every click.
        if (context instanceof SearchHost) {
            host = (SearchHost) context;
        }
        // prefs exists before onCreateView runs, which loadAllChannelsFromPrefs depends on.
        prefs = new PreferenceHelper(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_only_tv_search, container, false);

        // Header / Query
        edtQuery = v.findViewById(R.id.editTextText4);

        // Keyboard include
        tecladoInclude = v.findViewById(R.id.teclado_pesquisa);

        // Results
        rvResults = v.findViewById(R.id.rv_resultados_pesquisa);

        // Campo começa SEMPRE vazio
        if (edtQuery != null) {
            // Starts empty on every new view, matching the applyFilter("") call below.
            edtQuery.setText("");
        }

        // Adapter resultados
        adapter = new OnlyTvSearchResultAdapter(new OnlyTvSearchResultAdapter.OnResultClick() {
            @Override
            public void onClick(@Nullable LiveStream ch) {
                playChannel(ch);
            }

        });

        // Making the grid focusable lets the D-pad move into it and lets focusResults'
        // requestFocus succeed.
        if (rvResults != null) {
            rvResults.setAdapter(adapter);
            rvResults.setFocusable(true);
            rvResults.setFocusableInTouchMode(true);
        }

        // Carregar do PrefsHelper (sem API)
        loadAllChannelsFromPrefs();

        // Bind keyboard
        bindKeyboard(v);

        // Primeiro filtro = vazio (mostra tudo)
        applyFilter("");

        return v;
    }

    // ==========================================================
    // Data
    // ==========================================================

    private void loadAllChannelsFromPrefs() {
        // Clearing first avoids duplicates when the view is re-created.
        allChannels.clear();
        try {
            List<LiveStream> list = (prefs != null) ? prefs.getLiveStreams() : null;
            if (list != null) {
                allChannels.addAll(list);
            }
        } catch (Throwable t) {
            // A read failure is logged instead of thrown, so the screen opens with an empty list.
            Log.e(TAG, "Falha ao carregar LiveStreams do PreferenceHelper", t);
        }

        Log.d(TAG, "allChannels.size=" + allChannels.size());
    }

    // ==========================================================
    // Keyboard
    // ==========================================================

    private void bindKeyboard(@Nullable View root) {
        if (root == null) return;

        View btnBackspace = root.findViewById(R.id.btn_backspace);
        View btnEnter = root.findViewById(R.id.btn_enter);

        if (btnBackspace != null) {
            // Backspace and Enter get their own listeners. attachKeyListenersRecursive skips their
            // ids so these are not overwritten.
            btnBackspace.setOnClickListener(v -> {
                userWantsResultsFocus = false;
                backspace();
            });
        }

        if (btnEnter != null) {
            // Enter does no searching, because filtering already runs on every key. It sets the
            // flag so later filter passes keep moving focus to the results.
            btnEnter.setOnClickListener(v -> {
                userWantsResultsFocus = true;
                focusResults();
            });
        }

        if (tecladoInclude != null) {
            attachKeyListenersRecursive(tecladoInclude);
        }

        if (edtQuery != null) {
            edtQuery.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Backspace is consumed on every action and acts on ACTION_UP, so the field does
                    // not delete on its own and one press deletes exactly one character.
                    if (event.getAction() != KeyEvent.ACTION_UP) return keyCode == KeyEvent.KEYCODE_DEL;

                    if (keyCode == KeyEvent.KEYCODE_DEL) { // Backspace
                        userWantsResultsFocus = false;
                        backspace();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    private void attachKeyListenersRecursive(@Nullable View root) {
        if (root == null) return;

        // Only views that are both clickable and focusable count as keys. Recursion still descends
        // into every ViewGroup, key or not.
        if (root.isClickable() && root.isFocusable()) {
            int id = root.getId();
            if (id != R.id.btn_backspace && id != R.id.btn_enter) {
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Typing resets the flag, so focus stays on the keyboard while the list
                        // refreshes.
                        userWantsResultsFocus = false;
                        handleVirtualKeyClick(v);
                    }
                });
            }
        }

        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                attachKeyListenersRecursive(vg.getChildAt(i));
            }
        }
    }

    private void handleVirtualKeyClick(@Nullable View v) {
        if (v == null) return;

        CharSequence txt = null;
        try {
            if (v instanceof TextView) {
                txt = ((TextView) v).getText();
            }
        } catch (Throwable ignored) {}

        // Checked before the label test, so this key appends a space even though it is not a
        // TextView.
        if (v.getId() == R.id.imageView14) {
            appendChar(" ");
            return;
        }

        // Other keys without a text label are ignored.
        if (txt == null) return;
        String s = txt.toString();
        if (TextUtils.isEmpty(s)) return;

        // The whole label is appended. A key labelled "A" adds "A", and a longer label adds all of
        // its characters.
        appendChar(s);
    }

    private void appendChar(@Nullable String ch) {
        if (edtQuery == null) return;
        String cur = edtQuery.getText() != null ? edtQuery.getText().toString() : "";
        String next = cur + (ch != null ? ch : "");
        // The filter runs on the same string the field now shows, so the results always match the
        // query.
        edtQuery.setText(next);

        applyFilter(next);
    }

    private void backspace() {
        if (edtQuery == null) return;
        String cur = edtQuery.getText() != null ? edtQuery.getText().toString() : "";
        // An empty query does nothing, and the filter is not rerun.
        if (cur.length() == 0) return;

        // Drops the last character, for example "abc" becomes "ab".
        String next = cur.substring(0, cur.length() - 1);
        edtQuery.setText(next);

        applyFilter(next);
    }

    private void focusResults() {
        if (rvResults != null) {
            rvResults.requestFocus();
            try {
                if (adapter != null && adapter.getItemCount() > 0) {
                    // Selects the first row only when there are results. A failure here is
                    // swallowed, leaving focus on the grid.
                    rvResults.setSelectedPosition(0);
                }
            } catch (Throwable ignored) {}
        }
    }

    // ==========================================================
    // Filter
    // ==========================================================

    private void applyFilter(@Nullable String query) {
        // The query is trimmed and lowercased, and names are lowercased below, so matching ignores
        // case. A whitespace-only query becomes empty and shows everything.
        String q = (query == null) ? "" : query.trim().toLowerCase();

        filtered.clear();

        if (TextUtils.isEmpty(q)) {
            filtered.addAll(allChannels);
        } else {
            for (int i = 0; i < allChannels.size(); i++) {
                LiveStream ch = allChannels.get(i);
                // Null entries are skipped, not shown.
                if (ch == null) continue;

                String name = safe(ch.getName()).toLowerCase();
                // The stream id is matched as text by substring. Query "12" matches ids 1203 and
                // 412, and query "spo" matches the name "Sports 1".
                String num = String.valueOf(ch.getStreamId());

                if (name.contains(q) || num.contains(q)) {
                    filtered.add(ch);
                }
            }
        }

        // adapter is created in onCreateView before the first applyFilter call, and every later
        // call comes from handlers attached after that.
        adapter.submit(filtered);

        // Focus moves only when Enter was the last key action and at least one result exists.
        if (userWantsResultsFocus && rvResults != null && adapter.getItemCount() > 0) {
            // defer para o RecyclerView já ter respondido ao notifyDataSetChanged
            rvResults.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        rvResults.requestFocus();
                        rvResults.setSelectedPosition(0);
                    } catch (Throwable ignored) {}
                }
            });
        }
    }

    // ==========================================================
    // Play
    // ==========================================================

    private void playChannel(@Nullable LiveStream ch) {
        // A click is silently ignored without a channel, prefs or host.
        if (ch == null || prefs == null || host == null) return;

        String dns = safe(prefs.getServerDns());
        String user = safe(prefs.getUsername());
        String pass = safe(prefs.getPassword());

        String streamId = String.valueOf(ch.getStreamId());
        if (TextUtils.isEmpty(dns) || TextUtils.isEmpty(user) || TextUtils.isEmpty(pass) || TextUtils.isEmpty(streamId)) {
            return;
        }

        // A stored server without a trailing slash gets one, so the URL becomes
        // server/live/<user>/<pass>/<streamId>.ts.
        String url = normalizeUrl(dns) + "live/" + user + "/" + pass + "/" + streamId + ".ts";

        host.playLiveUrl(url);

        // salva o streamId do último canal tocado
        try {
            // Saved after playback has been handed to the host. A failure here does not affect
            // playback.
            prefs.saveLastStreamId(streamId);
        } catch (Throwable ignored) {}
    }

    // ==========================================================
    // Helpers
    // ==========================================================

    private String safe(@Nullable String s) {
        // Also trims, so a whitespace-only server, user or password counts as empty in
        // playChannel's check.
        return s == null ? "" : s.trim();
    }

    private String normalizeUrl(@Nullable String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.length() == 0) return "";
        // For example, "host:80" becomes "host:80/" and "host:80/" stays the same.
        if (!s.endsWith("/")) s = s + "/";
        return s;
    }
}
