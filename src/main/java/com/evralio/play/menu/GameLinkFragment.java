/*
 * Shows a bundled HTML page in a WebView and lets its script send back a game description as JSON,
 * which is matched against the saved live channel list and, on a hit, played by the hosting
 * activity. The page calls GameBridge.openGame on a WebView thread, which posts an
 * OpenGameRunnable to the UI thread, which calls openGameFromJson. That method tries each listed
 * channel name first, then a query built from the team names and competition, using the normalized
 * substring match in findFirstChannel. openChannel builds a stream URL from the stored server
 * address and credentials, records the stream in preferences and passes the URL to the activity if
 * it implements ChannelsFragment.ChannelHost.
 */
package com.evralio.play.menu;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.models.LiveStream;
import com.evralio.play.tv.ChannelsFragment;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameLinkFragment extends Fragment {

    private WebView webView;
    /**
     * Created lazily by ensurePrefs, because requireContext throws before the fragment is
     * attached.
     */
    private PreferenceHelper prefs;

    public GameLinkFragment() {
    }

    private void ensurePrefs() {
        if (prefs == null) prefs = new PreferenceHelper(requireContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // The layout is built in code: a full-size FrameLayout holding a full-size WebView.
        Context ctx = requireContext();
        FrameLayout root = new FrameLayout(ctx);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        webView = new WebView(ctx);
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // Focusable in both modes so the page gets key and touch input; the requestFocus call
        // below relies on this.
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setLoadsImagesAutomatically(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setCacheMode(WebSettings.LOAD_NORMAL);

        webView.setBackgroundColor(Color.TRANSPARENT);

        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return request == null || request.getUrl() == null
                        || !isAssetUrl(request.getUrl().toString());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Same rule for older WebView versions that call the string overload.
                return !isAssetUrl(url);
            }
        });

        // Exposes the bridge to page script as window.Android; only methods marked
        // @JavascriptInterface, here openGame, can be called.
        webView.addJavascriptInterface(new GameBridge(this), "Android");

        // Loaded after the clients and bridge are set, so the first page load already has them.
        webView.loadUrl("file:///android_asset/jogos.html");

        root.addView(webView);
        webView.requestFocus();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (webView != null) {
                // Stopping, blanking and destroying release the WebView, and nulling the field
                // marks it gone; any Throwable is swallowed so teardown never fails.
                webView.stopLoading();
                webView.loadUrl("about:blank");
                webView.removeAllViews();
                webView.destroy();
                webView = null;
            }
        } catch (Throwable ignored) {}
    }

    // chamado pelo bridge (nao crashar se faltar dado)
    public void openGameFromJson(String gameJson) {
        try {
            // A parse error or any runtime failure lands in the catch below and shows a toast.
            JSONObject root = new JSONObject(gameJson);

            // Channels are tried in array order and the first entry that finds a saved channel
            // wins. An entry with no "nome", "name" or "title" gives an empty query, which
            // findFirstChannel rejects.
            JSONArray canais = root.optJSONArray("canais");
            if (canais != null) {
                for (int i = 0; i < canais.length(); i++) {
                    JSONObject canal = canais.optJSONObject(i);
                    if (canal == null) continue;

                    String canalNome = canal.optString("nome", "");
                    if (TextUtils.isEmpty(canalNome)) canalNome = canal.optString("name", "");
                    if (TextUtils.isEmpty(canalNome)) canalNome = canal.optString("title", "");

                    LiveStream ch = findFirstChannel(canalNome);
                    if (ch != null) {
                        openChannel(ch);
                        return;
                    }
                }
            }

            // fallback: monta query por times/competicao
            String comp = root.optString("competicao", "");
            String t1 = root.optString("time1", "");
            String t2 = root.optString("time2", "");

            // Nested times.time1.nome and times.time2.nome override the flat time1 and time2
            // fields when present.
            JSONObject times = root.optJSONObject("times");
            if (times != null) {
                JSONObject a = times.optJSONObject("time1");
                if (a != null) t1 = a.optString("nome", t1);
                JSONObject b = times.optJSONObject("time2");
                if (b != null) t2 = b.optString("nome", t2);
            }

            // Example: time1 "Alpha", time2 "Beta" and competicao "Cup" give "Alpha Beta Cup",
            // normalized to "alphabetacup". Missing fields leave extra spaces, which normalize
            // removes.
            String q = t1 + " " + t2 + " " + comp;
            LiveStream ch = findFirstChannel(q);
            if (ch != null) {
                openChannel(ch);
                return;
            }

            showToast("Nenhum canal encontrado para este jogo.");
        } catch (Throwable t) {
            showToast("Nao foi possivel abrir este jogo.");
        }
    }

    // ------------------ helpers ------------------

    private LiveStream findFirstChannel(String query) {
        // Returns the first saved stream, in list order, whose normalized name equals or contains
        // the normalized query, or has at least four characters and is contained in it.
        if (query == null) return null;
        String q = normalize(query);
        if (TextUtils.isEmpty(q)) return null;

        ensurePrefs();
        if (prefs == null) return null;

        List<LiveStream> list = prefs.getLiveStreams();
        if (list == null) return null;

        for (LiveStream s : list) {
            if (s == null) continue;
            String n = normalize(s.getName());
            if (TextUtils.isEmpty(n)) continue;

            // Example: query "alphabetacup" matches a channel named "Beta" ("beta", four
            // characters) by the third test; a three-character name such as "abc" can match only
            // by the first two.
            if (n.equals(q) || n.contains(q) || (n.length() >= 4 && q.contains(n))) {
                return s;
            }
        }
        return null;
    }

    private void openChannel(LiveStream ch) {
        if (ch == null) return;
        ensurePrefs();
        if (prefs == null) return;

        String dns = safe(prefs.getServerDns());
        String user = safe(prefs.getUsername());
        String pass = safe(prefs.getPassword());
        String sid = String.valueOf(ch.getStreamId());

        // Any blank field stops here with a toast before a URL is built.
        if (TextUtils.isEmpty(dns) || TextUtils.isEmpty(user) || TextUtils.isEmpty(pass) || TextUtils.isEmpty(sid)) {
            showToast("Dados do servidor incompletos para abrir o canal.");
            return;
        }

        // Example: dns "srv", user "u", pass "p" and stream id 42 give "srv/live/u/p/42.ts", with
        // normalizeUrl adding the slash.
        String url = normalizeUrl(dns) + "live/" + user + "/" + pass + "/" + sid + ".ts";

        try {
            // Preference writes are best-effort: a failure is ignored so playback still starts.
            prefs.addRecentLiveStreamId(sid);
            prefs.saveLastStreamId(sid);
            String cat = ch.getCategoryId();
            if (!TextUtils.isEmpty(cat)) prefs.saveLastLiveCategoryId(cat);
        } catch (Throwable ignored) {}

        FragmentActivity act = getActivity();
        if (act == null) return;

        // If the activity does not implement ChannelHost, nothing plays and no message is shown.
        if (act instanceof ChannelsFragment.ChannelHost) {
            ((ChannelsFragment.ChannelHost) act).playLiveUrl(url);
        }
    }

    private void showToast(String msg) {
        FragmentActivity act = getActivity();
        // Skipped when the fragment is detached, such as a bridge call arriving after the activity
        // is gone.
        if (act == null) return;
        Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
    }

    private static String normalize(String s) {
        if (s == null) return "";
        // Locale.ROOT keeps lowercasing the same on every device locale; the two replacements run
        // before stripping, so they see text that still has spaces and punctuation.
        s = s.trim().toLowerCase(Locale.ROOT);

        s = s.replace("premium", "premiere");
        s = s.replace("sporv", "sportv");

        // Keeps only ASCII letters and digits, so "Beta TV-2" becomes "betatv2" and accented
        // letters are dropped.
        s = s.replaceAll("[^a-z0-9]+", "");
        return s;
    }

    private static String normalizeUrl(String dns) {
        dns = safe(dns);
        if (TextUtils.isEmpty(dns)) return dns;
        if (!dns.endsWith("/")) dns += "/";
        return dns;
    }

    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    private static boolean isAssetUrl(String url) {
        // Rejects a URL containing ".." anywhere, not only as a path segment.
        return url != null && url.startsWith("file:///android_asset/") && !url.contains("..");
    }

    // -------------------- Bridge --------------------

    public static class GameBridge {
        /**
         * Holds the fragment for as long as the WebView keeps this bridge.
         */
        private final GameLinkFragment host;

        public GameBridge(GameLinkFragment host) {
            this.host = host;
        }

        /**
         * Runs on a WebView background thread, so the work is posted to the UI thread instead of
         * being done here.
         */
        @JavascriptInterface
        public void openGame(String gameJson) {
            if (host == null) return;
            FragmentActivity act = host.getActivity();
            if (act == null) return;

            act.runOnUiThread(new OpenGameRunnable(host, gameJson));
        }
    }

    /**
     * Carries the fragment and JSON so openGameFromJson runs on the UI thread, where it reads
     * preferences and shows toasts.
     */
    public static class OpenGameRunnable implements Runnable {
        private final GameLinkFragment host;
        private final String gameJson;

        public OpenGameRunnable(GameLinkFragment host, String gameJson) {
            this.host = host;
            this.gameJson = gameJson;
        }

        @Override
        public void run() {
            if (host == null) return;
            host.openGameFromJson(gameJson);
        }
    }
}
