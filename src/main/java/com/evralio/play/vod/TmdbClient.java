/*
 * Looks up a movie's synopsis and poster through the TMDb search API and passes the result to a
 * callback. fetchMovie trims the title with cleanTitle and answers from the in-memory cache when
 * it can. Otherwise it runs requestFromApi on a small thread pool, stores the result in the cache
 * and calls back from that pool thread. Every failure path yields a MovieDetails with empty
 * strings rather than null, so callers only need to check for empty text.
 */
package com.evralio.play.vod;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Consulta dados do TMDb para sinopse e capa do VOD.
 */
public final class TmdbClient {
    private static final String API_KEY = "YOUR_TMDB_API_KEY";
    private static final String POSTER_BASE = "https://image.tmdb.org/t/p/w500";

    /**
     * Two worker threads, so at most two lookups run at once and any further ones queue.
     */
    private static final ExecutorService EXEC = Executors.newFixedThreadPool(2);
    /**
     * Keyed by cleaned title and guarded by synchronizing on the map itself, because the caller's
     * thread reads it and the pool threads write it.
     */
    private static final Map<String, MovieDetails> CACHE = new HashMap<>();

    private TmdbClient() {
    }

    public static void fetchMovie(String title, Callback callback) {
        if (callback == null) {
            return;
        }
        final String cleanTitle = cleanTitle(title);
        // A blank title gets an empty result at once, on the caller's thread, without touching the
        // cache or the network.
        if (TextUtils.isEmpty(cleanTitle)) {
            callback.onResult(new MovieDetails("", ""));
            return;
        }
        synchronized (CACHE) {
            // A cache hit calls back synchronously on the caller's thread, while a miss calls back
            // later from a pool thread.
            if (CACHE.containsKey(cleanTitle)) {
                callback.onResult(CACHE.get(cleanTitle));
                return;
            }
        }
        EXEC.execute(new Runnable() {
            @Override
            public void run() {
                MovieDetails result = requestFromApi(cleanTitle);
                synchronized (CACHE) {
                    // Empty results from failed lookups are cached too, so the same title is not
                    // requested again while the process lives.
                    CACHE.put(cleanTitle, result);
                }
                callback.onResult(result);
            }
        });
    }

    /**
     * Only the first search hit is used. A non-200 status, an empty result list or any exception,
     * including a JSON parse error, gives empty details. A non-empty poster_path is appended to
     * POSTER_BASE to form the poster URL.
     */
    private static MovieDetails requestFromApi(String title) {
        HttpURLConnection connection = null;
        try {
            String encoded = URLEncoder.encode(title, "UTF-8");
            URL url = new URL("https://api.themoviedb.org/3/search/movie?api_key="
                    + API_KEY + "&query=" + encoded + "&language=pt-BR");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new MovieDetails("", "");
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();
            JSONObject json = new JSONObject(body.toString());
            JSONArray results = json.optJSONArray("results");
            if (results == null || results.length() == 0) {
                return new MovieDetails("", "");
            }
            JSONObject first = results.getJSONObject(0);
            String overview = first.optString("overview", "");
            String posterPath = first.optString("poster_path", "");
            String posterUrl = TextUtils.isEmpty(posterPath) ? "" : POSTER_BASE + posterPath;
            return new MovieDetails(overview, posterUrl);
        } catch (Exception e) {
            return new MovieDetails("", "");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Cuts the title at the first '[' and then at the first '(', but only when that character is
     * not at index 0. Example: "Matrix (1999) [4K]" is cut at the bracket at index 14 to "Matrix
     * (1999)", then at the parenthesis at index 7 to "Matrix". "[PT] Filme" is kept whole because
     * its bracket is at index 0.
     */
    static String cleanTitle(String title) {
        if (title == null) {
            return "";
        }
        String clean = title.trim();
        int bracket = clean.indexOf('[');
        if (bracket > 0) {
            clean = clean.substring(0, bracket).trim();
        }
        int parenthesis = clean.indexOf('(');
        if (parenthesis > 0) {
            clean = clean.substring(0, parenthesis).trim();
        }
        return clean;
    }

    public interface Callback {
        void onResult(MovieDetails details);
    }

    /**
     * Null fields become empty strings, so readers can test them with isEmpty.
     */
    public static class MovieDetails {
        public final String overview;
        public final String posterUrl;

        public MovieDetails(String overview, String posterUrl) {
            this.overview = overview == null ? "" : overview;
            this.posterUrl = posterUrl == null ? "" : posterUrl;
        }
    }
}
