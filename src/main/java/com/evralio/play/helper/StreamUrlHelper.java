/*
 * Builds the server base address and the movie and episode playback URLs from stored preferences.
 * buildApiBaseUrl takes the server URL, or the DNS value when that is empty, and normalizeApiUrl
 * gives it a scheme and strips trailing slashes. The two build methods then put back exactly one
 * slash with normalizeUrl and append kind, username, password, id and extension. A missing input
 * gives an empty string rather than null.
 */
package com.evralio.play.helper;

import android.text.TextUtils;

import com.evralio.play.models.VodStream;
import com.evralio.play.series.Episode;

public final class StreamUrlHelper {

    private StreamUrlHelper() {
    }

    public static String normalizeUrl(String baseUrl) {
        if (baseUrl == null) {
            return "";
        }

        String value = baseUrl.trim();
        if (value.isEmpty()) {
            return "";
        }

        if (!value.endsWith("/")) {
            value = value + "/";
        }

        return value;
    }

    public static String normalizeApiUrl(String baseUrl) {
        if (baseUrl == null) {
            return "";
        }

        String value = baseUrl.trim();
        if (value.isEmpty()) {
            return "";
        }

        if (!value.contains("://")) {
            value = "http://" + value;
        }

        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }

        return value;
    }

    public static String buildApiBaseUrl(PreferenceHelper prefs) {
        if (prefs == null) {
            return "";
        }

        String base = safe(prefs.getServerUrl());
        if (TextUtils.isEmpty(base)) {
            base = safe(prefs.getServerDns());
        }

        return normalizeApiUrl(base);
    }

    public static String buildMovieUrl(PreferenceHelper prefs, VodStream vodStream) {
        if (prefs == null || vodStream == null) {
            return "";
        }

        String baseUrl = buildApiBaseUrl(prefs);
        String username = safe(prefs.getUsername());
        String password = safe(prefs.getPassword());
        int streamId = vodStream.getStreamId();

        // A blank password still yields a URL. Only a missing base, a missing username or a
        // non-positive id gives an empty string.
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(username) || streamId <= 0) {
            return "";
        }

        String extension = safe(vodStream.getContainerExtension());
        if (TextUtils.isEmpty(extension)) {
            extension = "mp4";
        }

        return normalizeUrl(baseUrl)
                + "movie/"
                + username
                + "/"
                + password
                + "/"
                + streamId
                + "."
                + extension;
    }

    public static String buildEpisodeUrl(PreferenceHelper prefs, Episode episode) {
        if (prefs == null || episode == null) {
            return "";
        }

        String baseUrl = buildApiBaseUrl(prefs);
        String username = safe(prefs.getUsername());
        String password = safe(prefs.getPassword());
        String episodeId = safe(episode.getId());

        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(username) || TextUtils.isEmpty(episodeId)) {
            return "";
        }

        String extension = episode.getContainerExtension();
        if (TextUtils.isEmpty(extension)) {
            extension = "mp4";
        }

        return normalizeUrl(baseUrl)
                + "series/"
                + username
                + "/"
                + password
                + "/"
                + episodeId
                + "."
                + extension;
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
