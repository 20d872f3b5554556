/*
 * Persists app state in one private SharedPreferences file: login fields, Gson-serialized category
 * and stream caches, app info with derived branding fields, EPG caches with timestamps, a parental
 * PIN, live favorites, recent live history and a generated device id. Setters turn null into "" or
 * an empty JSON text, and getters turn missing or unparsable data into an empty default. Several
 * caches keep a whole JSON object map in one string key, so each update reads, changes and
 * rewrites the full map. Writes are queued with apply(), except the PIN, which uses commit(). The
 * legacy Xc_ getters fall back to the newer JSON keys whenever their own key is missing or empty.
 */
package com.evralio.play.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evralio.play.models.AppInfoModel;
import com.evralio.play.models.CategoryModel;
import com.evralio.play.models.LiveStream;
import com.evralio.play.models.SeriesStream;
import com.evralio.play.models.UrlModel;
import com.evralio.play.models.VodStream;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * PreferenceHelper
 * ✅ Login storage (dns/user/pass/exp/url/port)
 * ✅ Live categories/streams + last live category id
 * ✅ Last played live stream id
 * ✅ VOD categories/streams + full cache JSON
 * ✅ Series categories/streams
 * ✅ Legacy Xc_* JSON cache methods
 * ✅ AppInfo cache (appinfo_json, appinfo_urls_json, notes, branding)
 * ✅ XMLTV cache (last update timestamp)
 * ✅ XMLTV cache per channel
 * ✅ Short EPG cache per stream_id
 * ✅ Parental Lock PIN
 * ✅ Favorites (Live favorites: fav_live_ids)
 * ✅ Recent Live history (up to 30)
 * ✅ Stable Device Id
 */
public class PreferenceHelper {

    /**
     * Every key below lives in this single file, so clearAll wipes all of them at once, including
     * the PIN and the device id.
     */
    private static final String PREF_NAME = "LoginPrefs";

    // ===== Login keys =====
    private static final String KEY_SERVER_DNS = "server_dns";
    private static final String KEY_USER_NAME  = "user_name";
    private static final String KEY_PASSWORD   = "password";
    private static final String KEY_EXP_DATE   = "exp_date";
    private static final String KEY_SERVER_URL = "server_url";
    /**
     * The port is kept as text like the other login fields, so callers must parse it themselves if
     * they need a number.
     */
    private static final String KEY_SERVER_PORT = "server_port";

    // ✅ Last played live stream id
    private static final String KEY_LAST_STREAM_ID = "last_stream_id";

    // ===== JSON keys =====
    private static final String KEY_LIVE_CATEGORIES  = "live_categories_json";
    /**
     * Each full-list key holds a Gson JSON array of the model type named by its setter, written
     * and read back whole.
     */
    private static final String KEY_LIVE_STREAMS     = "live_streams_json";
    private static final String KEY_VOD_CATEGORIES   = "vod_categories_json";
    private static final String KEY_VOD_STREAMS      = "vod_streams_json";
    private static final String KEY_SERIES_CATEGORIES= "series_categories_json";
    private static final String KEY_SERIES_STREAMS   = "series_streams_json";

    // ===== Legacy JSON keys (Xc_*) =====
    private static final String XC_LIVE_CATEGORIES  = "xc_live_categories";
    /**
     * The legacy keys hold raw JSON text passed in by callers; this class stores and returns it
     * without parsing.
     */
    private static final String XC_LIVE_STREAMS     = "xc_live_streams";
    private static final String XC_VOD_CATEGORIES   = "xc_vod_categories";
    private static final String XC_VOD_LIST         = "xc_vod_list";
    private static final String XC_SERIES_CATEGORIES= "xc_series_categories";
    private static final String XC_SERIES_LIST      = "xc_series_list";

    // ✅ Last live category id
    private static final String KEY_LAST_LIVE_CATEGORY_ID = "last_live_category_id";

    /**
     * One Gson instance is reused for all list and model serialization here; setAppInfo builds a
     * separate one for the url list.
     */
    private final Gson gson = new Gson();

    private final SharedPreferences prefs;

    public PreferenceHelper(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app's own user id.
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // ---------------- Login / Home ----------------

    public void setServerDns(String serverDns) {
        // Null is stored as "", so the getter returns "" both when the value was never set and
        // when it was cleared with null.
        prefs.edit().putString(KEY_SERVER_DNS, serverDns == null ? "" : serverDns).apply();
    }

    public String getServerDns() {
        return prefs.getString(KEY_SERVER_DNS, "");
    }

    public void setUsername(String username) {
        prefs.edit().putString(KEY_USER_NAME, username == null ? "" : username).apply();
    }

    public String getUsername() {
        return prefs.getString(KEY_USER_NAME, "");
    }

    public void setPassword(String password) {
        prefs.edit().putString(KEY_PASSWORD, password == null ? "" : password).apply();
    }

    public String getPassword() {
        return prefs.getString(KEY_PASSWORD, "");
    }

    public void setExpDate(String expDate) {
        prefs.edit().putString(KEY_EXP_DATE, expDate == null ? "" : expDate).apply();
    }

    public String getExpDate() {
        return prefs.getString(KEY_EXP_DATE, "");
    }

    public void setServerUrl(String serverUrl) {
        prefs.edit().putString(KEY_SERVER_URL, serverUrl == null ? "" : serverUrl).apply();
    }

    public String getServerUrl() {
        return prefs.getString(KEY_SERVER_URL, "");
    }

    public void setServerPort(String port) {
        prefs.edit().putString(KEY_SERVER_PORT, port == null ? "" : port).apply();
    }

    public String getServerPort() {
        return prefs.getString(KEY_SERVER_PORT, "");
    }

    // ✅ Save last played live stream_id
    public void saveLastStreamId(String streamId) {
        prefs.edit().putString(KEY_LAST_STREAM_ID, streamId == null ? "" : streamId).apply();
    }

    // ✅ Read last played live stream_id
    public String getLastStreamId() {
        // The default is null, and the next line also maps a stored "" to null, unlike the login
        // getters, which return "".
        String s = prefs.getString(KEY_LAST_STREAM_ID, null);
        return TextUtils.isEmpty(s) ? null : s;
    }

    // ---------------- Live Categories (JSON) ----------------

    public void setLiveCategories(List<CategoryModel> list) {
        // A null list is written as "[]", so the matching getter yields an empty list instead of
        // failing.
        String jsonStr = (list == null) ? "[]" : gson.toJson(list);
        prefs.edit().putString(KEY_LIVE_CATEGORIES, jsonStr).apply();
    }

    public List<CategoryModel> getLiveCategories() {
        String jsonStr = prefs.getString(KEY_LIVE_CATEGORIES, "[]");
        // An empty stored string short-circuits to a new empty list before Gson is asked to parse
        // it.
        if (TextUtils.isEmpty(jsonStr)) return new ArrayList<>();
        try {
            Type type = new TypeToken<List<CategoryModel>>() {}.getType();
            // Each call deserializes a fresh list, so changing it does not touch the cache until
            // it is passed back to the setter; malformed JSON or a type mismatch is caught below
            // and becomes an empty list.
            return gson.fromJson(jsonStr, type);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    // ✅ Last selected live category id
    public void saveLastLiveCategoryId(String categoryId) {
        try {
            // The id is trimmed before storing, and the catch makes this call never throw to the
            // caller.
            prefs.edit().putString(KEY_LAST_LIVE_CATEGORY_ID, categoryId == null ? "" : categoryId.trim()).apply();
        } catch (Throwable ignore) { }
    }

    public String getLastLiveCategoryId() {
        try {
            String v = prefs.getString(KEY_LAST_LIVE_CATEGORY_ID, "");
            // Returns "" rather than null when nothing is stored, and trims again so older
            // untrimmed values match.
            return TextUtils.isEmpty(v) ? "" : v.trim();
        } catch (Throwable ignore) { }
        return "";
    }

    // ---------------- Live Streams (JSON) (Full) ----------------

    public void setLiveStreams(List<LiveStream> list) {
        String jsonStr = (list == null) ? "[]" : gson.toJson(list);
        prefs.edit().putString(KEY_LIVE_STREAMS, jsonStr).apply();
    }

    public List<LiveStream> getLiveStreams() {
        String jsonStr = prefs.getString(KEY_LIVE_STREAMS, "[]");
        if (TextUtils.isEmpty(jsonStr)) return new ArrayList<>();
        try {
            Type type = new TypeToken<List<LiveStream>>() {}.getType();
            return gson.fromJson(jsonStr, type);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    // ---------------- VOD Categories (JSON) ----------------

    public void setVodCategories(List<CategoryModel> list) {
        String jsonStr = (list == null) ? "[]" : gson.toJson(list);
        prefs.edit().putString(KEY_VOD_CATEGORIES, jsonStr).apply();
    }

    public List<CategoryModel> getVodCategories() {
        String jsonStr = prefs.getString(KEY_VOD_CATEGORIES, "[]");
        if (TextUtils.isEmpty(jsonStr)) return new ArrayList<>();
        try {
            Type type = new TypeToken<List<CategoryModel>>() {}.getType();
            return gson.fromJson(jsonStr, type);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    // ---------------- VOD Streams (JSON) (Full) ----------------

    public void setVodStreams(List<VodStream> list) {
        String jsonStr = (list == null) ? "[]" : gson.toJson(list);
        prefs.edit().putString(KEY_VOD_STREAMS, jsonStr).apply();
    }

    public List<VodStream> getVodStreams() {
        String jsonStr = prefs.getString(KEY_VOD_STREAMS, "[]");
        if (TextUtils.isEmpty(jsonStr)) return new ArrayList<>();
        try {
            Type type = new TypeToken<List<VodStream>>() {}.getType();
            return gson.fromJson(jsonStr, type);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    // ✅ Raw JSON of the cached VOD streams
    public String getVodStreamsJson() {
        // Returns the stored array text without parsing it; "[]" when nothing was saved or when
        // setVodStreams was given null.
        return prefs.getString(KEY_VOD_STREAMS, "[]");
    }

    // ---------------- Series Categories (JSON) ----------------

    public void setSeriesCategories(List<CategoryModel> list) {
        String jsonStr = (list == null) ? "[]" : gson.toJson(list);
        prefs.edit().putString(KEY_SERIES_CATEGORIES, jsonStr).apply();
    }

    public List<CategoryModel> getSeriesCategories() {
        String jsonStr = prefs.getString(KEY_SERIES_CATEGORIES, "[]");
        if (TextUtils.isEmpty(jsonStr)) return new ArrayList<>();
        try {
            Type type = new TypeToken<List<CategoryModel>>() {}.getType();
            return gson.fromJson(jsonStr, type);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    // ---------------- Series Streams (JSON) (Full) ----------------

    public void setSeriesStreams(List<SeriesStream> list) {
        String jsonStr = (list == null) ? "[]" : gson.toJson(list);
        prefs.edit().putString(KEY_SERIES_STREAMS, jsonStr).apply();
    }

    public List<SeriesStream> getSeriesStreams() {
        String jsonStr = prefs.getString(KEY_SERIES_STREAMS, "[]");
        if (TextUtils.isEmpty(jsonStr)) return new ArrayList<>();
        try {
            Type type = new TypeToken<List<SeriesStream>>() {}.getType();
            return gson.fromJson(jsonStr, type);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    // ============================================================
    //  ✅ Compatibility layer (legacy Xc_* keys, falling back to the JSON keys)
    // ============================================================

    // ---------------- Live (legacy keys) ----------------
    public String getSharedPreferenceXcLiveCategories() {
        // The null default lets a missing key and a stored "" both take the fallback to the JSON
        // key. Example: if only setLiveCategories ran, this returns that Gson array text.
        String s = prefs.getString(XC_LIVE_CATEGORIES, null);
        if (TextUtils.isEmpty(s)) {
            s = prefs.getString(KEY_LIVE_CATEGORIES, "[]");
        }
        // After the fallback s can only be null if the JSON key itself held null, so this final
        // check keeps the result non-null.
        return (s == null) ? "[]" : s;
    }

    public void setSharedPreferenceXcLiveCategories(String json) {
        // Storing "[]" for null makes the legacy key non-empty, so from then on its getter returns
        // "[]" and no longer falls back to live_categories_json.
        String v = (json == null) ? "[]" : json;
        prefs.edit().putString(XC_LIVE_CATEGORIES, v).apply();
    }

    public String getSharedPreferenceXcLiveStreams() {
        String s = prefs.getString(XC_LIVE_STREAMS, null);
        if (TextUtils.isEmpty(s)) {
            s = prefs.getString(KEY_LIVE_STREAMS, "[]");
        }
        return (s == null) ? "[]" : s;
    }

    public void setSharedPreferenceXcLiveStreams(String json) {
        String v = (json == null) ? "[]" : json;
        prefs.edit().putString(XC_LIVE_STREAMS, v).apply();
    }

    // ---------------- VOD (legacy keys) ----------------
    public String getSharedPreferenceXcVodCategories() {
        String s = prefs.getString(XC_VOD_CATEGORIES, null);
        if (TextUtils.isEmpty(s)) {
            s = prefs.getString(KEY_VOD_CATEGORIES, "[]");
        }
        return (s == null) ? "[]" : s;
    }

    public void setSharedPreferenceXcVodCategories(String json) {
        String v = (json == null) ? "[]" : json;
        prefs.edit().putString(XC_VOD_CATEGORIES, v).apply();
    }

    /**
     * The legacy VOD list key falls back to the full VOD streams cache written by setVodStreams.
     */
    public String getSharedPreferenceXcVodList() {
        String s = prefs.getString(XC_VOD_LIST, null);
        if (TextUtils.isEmpty(s)) {
            s = prefs.getString(KEY_VOD_STREAMS, "[]");
        }
        return (s == null) ? "[]" : s;
    }

    public void setSharedPreferenceXcVodList(String json) {
        String v = (json == null) ? "[]" : json;
        prefs.edit().putString(XC_VOD_LIST, v).apply();
    }

    // ---------------- Series (legacy keys) ----------------
    public String getSharedPreferenceXcSeriesCategories() {
        String s = prefs.getString(XC_SERIES_CATEGORIES, null);
        if (TextUtils.isEmpty(s)) {
            s = prefs.getString(KEY_SERIES_CATEGORIES, "[]");
        }
        return (s == null) ? "[]" : s;
    }

    public void setSharedPreferenceXcSeriesCategories(String json) {
        String v = (json == null) ? "[]" : json;
        prefs.edit().putString(XC_SERIES_CATEGORIES, v).apply();
    }

    /**
     * The legacy series list key falls back to the full series streams cache written by
     * setSeriesStreams.
     */
    public String getSharedPreferenceXcSeriesList() {
        String s = prefs.getString(XC_SERIES_LIST, null);
        if (TextUtils.isEmpty(s)) {
            s = prefs.getString(KEY_SERIES_STREAMS, "[]");
        }
        return (s == null) ? "[]" : s;
    }

    public void setSharedPreferenceXcSeriesList(String json) {
        String v = (json == null) ? "[]" : json;
        prefs.edit().putString(XC_SERIES_LIST, v).apply();
    }

    // ✅ optional helpers
    public boolean hasValidLogin() {
        // Only DNS, username and password are checked; expiry, URL and port do not affect the
        // result.
        return !TextUtils.isEmpty(getServerDns())
                && !TextUtils.isEmpty(getUsername())
                && !TextUtils.isEmpty(getPassword());
    }

    public void clearAll() {
        // clear() removes every key in this file, so the next getOrCreateDeviceId call generates a
        // new UUID and hasParentalPin turns false.
        prefs.edit().clear().apply();
    }

    /* =======================================================
     * ✅ AppInfo cache
     * ======================================================= */

    private static final String KEY_APPINFO_JSON   = "appinfo_json";
    /**
     * These keys copy single fields out of AppInfoModel so screens can read them without parsing
     * the full JSON.
     */
    private static final String KEY_APP_URLS_JSON  = "appinfo_urls_json";
    private static final String KEY_NOTE_TITLE     = "appinfo_note_title";
    private static final String KEY_NOTE_CONTENT   = "appinfo_note_content";
    private static final String KEY_BRAND_LOGO     = "appinfo_brand_logo";
    private static final String KEY_BRAND_BG       = "appinfo_brand_bg";

    public void setAppInfo(AppInfoModel info) {
        // A null model is saved as "{}", which getAppInfo later parses into an AppInfoModel with
        // default fields.
        String jsonStr = (info == null) ? "{}" : gson.toJson(info);

        // One editor carries all six keys, so the JSON and its derived fields are applied
        // together.
        prefs.edit()
                .putString(KEY_APPINFO_JSON, jsonStr)
                .putString(KEY_NOTE_TITLE, info == null ? "" : info.getNoteTitle())
                .putString(KEY_NOTE_CONTENT, info == null ? "" : info.getNoteContent())
                .putString(KEY_BRAND_LOGO, (info == null || info.getBranding() == null) ? "" : info.getBranding().getLogoUrl())
                .putString(KEY_BRAND_BG, (info == null || info.getBranding() == null) ? "" : info.getBranding().getBackgroundUrl())
                .putString(KEY_APP_URLS_JSON, info == null ? "[]" : new Gson().toJson(info.getUrls()))
                .apply();
    }

    public AppInfoModel getAppInfo() {
        String jsonStr = prefs.getString(KEY_APPINFO_JSON, "{}");
        try {
            // Parse errors return a new default AppInfoModel, so callers get a non-null model on
            // that path.
            return gson.fromJson(jsonStr, AppInfoModel.class);
        } catch (Exception e) {
            return new AppInfoModel();
        }
    }

    public String getBrandLogoUrl() {
        // Read from the derived key written by setAppInfo; it is not recomputed from the stored
        // JSON.
        return prefs.getString(KEY_BRAND_LOGO, "");
    }

    public String getBrandBackgroundUrl() {
        return prefs.getString(KEY_BRAND_BG, "");
    }

    public String getNoteTitle() {
        return prefs.getString(KEY_NOTE_TITLE, "");
    }

    public String getNoteContent() {
        return prefs.getString(KEY_NOTE_CONTENT, "");
    }

    public List<UrlModel> getAppUrls() {
        String jsonStr = prefs.getString(KEY_APP_URLS_JSON, "[]");
        try {
            Type type = new TypeToken<List<UrlModel>>() {}.getType();
            // Malformed url JSON becomes an empty list through the catch below.
            return gson.fromJson(jsonStr, type);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public String getAppInfoJson() {
        String s = prefs.getString(KEY_APPINFO_JSON, "{}");
        // An empty stored value is normalized to "{}", so callers can hand the result straight to
        // a JSON parser.
        return TextUtils.isEmpty(s) ? "{}" : s;
    }

    public String getAppUrlsJson() {
        String s = prefs.getString(KEY_APP_URLS_JSON, "[]");
        return TextUtils.isEmpty(s) ? "[]" : s;
    }

    /* =======================================================
     * ✅ XMLTV cache
     * ======================================================= */

    private static final String KEY_XMLTV_LAST_TS  = "xmltv_last_ts";
    /**
     * 6 hours is 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    private static final long XMLTV_TTL_MS = 6L * 60L * 60L * 1000L; // 6 hours

    public void setXmltvLastUpdateTs(long ts) {
        prefs.edit().putLong(KEY_XMLTV_LAST_TS, ts).apply();
    }

    public long getXmltvLastUpdateTs() {
        return prefs.getLong(KEY_XMLTV_LAST_TS, 0L);
    }

    public boolean isXmltvFresh() {
        long ts = getXmltvLastUpdateTs();
        // A timestamp of 0, meaning never set or reset by clearEpgCache, counts as stale.
        if (ts <= 0) return false;
        // Strict comparison: a timestamp 5 hours old gives 18,000,000 < 21,600,000 and is fresh,
        // while exactly 6 hours old is stale.
        return (System.currentTimeMillis() - ts) < XMLTV_TTL_MS;
    }

    /* =======================================================
     * ✅✅ XMLTV per-channel cache
     * ======================================================= */

    private static final String KEY_XMLTV_CH_PREFIX = "xmltv_ch_";        // + channelId
    /**
     * Timestamps for all channels share one JSON object keyed by trimmed channel id.
     */
    private static final String KEY_XMLTV_CH_TIME   = "xmltv_ch_time";    // JSON map

    public void saveXmltvProgramsForChannel(String epgChannelId, String programsJson) {
        if (epgChannelId == null) return;
        // Trimming makes " abc " and "abc" share one cache entry and one timestamp.
        final String id = epgChannelId.trim();
        if (id.isEmpty()) return;

        String val = (programsJson == null) ? "[]" : programsJson;

        // The programs are applied in their own edit before the time map is touched, so if the map
        // update fails below the programs stay stored but the channel reads as stale.
        prefs.edit().putString(KEY_XMLTV_CH_PREFIX + id, val).apply();

        try {
            String tjson = prefs.getString(KEY_XMLTV_CH_TIME, "{}");
            // An unparsable time map throws JSONException, which is swallowed and leaves the
            // timestamp unset for this save.
            org.json.JSONObject times = new org.json.JSONObject(TextUtils.isEmpty(tjson) ? "{}" : tjson);
            // put replaces any earlier time for this id with the current wall-clock time.
            times.put(id, System.currentTimeMillis());
            prefs.edit().putString(KEY_XMLTV_CH_TIME, times.toString()).apply();
        } catch (Exception ignore) {}
    }

    public String getXmltvProgramsForChannel(String epgChannelId) {
        if (epgChannelId == null) return "[]";
        final String id = epgChannelId.trim();
        if (id.isEmpty()) return "[]";
        // Returns "[]" when the channel has no entry, so callers can always parse the result as an
        // array.
        String s = prefs.getString(KEY_XMLTV_CH_PREFIX + id, "[]");
        return TextUtils.isEmpty(s) ? "[]" : s;
    }

    /**
     * The caller supplies the TTL, and the check is inclusive (<=), unlike the strict comparison
     * in isXmltvFresh.
     */
    public boolean isXmltvChannelFresh(String epgChannelId, long ttlMs) {
        if (epgChannelId == null) return false;
        final String id = epgChannelId.trim();
        if (id.isEmpty()) return false;

        try {
            String tjson = prefs.getString(KEY_XMLTV_CH_TIME, "{}");
            org.json.JSONObject times = new org.json.JSONObject(TextUtils.isEmpty(tjson) ? "{}" : tjson);
            // optLong yields 0 for a channel absent from the map, which the next line treats as
            // stale.
            long t = times.optLong(id, 0L);
            if (t <= 0) return false;
            return (System.currentTimeMillis() - t) <= ttlMs;
        } catch (Exception e) {
            return false;
        }
    }

    /** ✅✅ Short EPG cache API */

    /**
     * Short EPG JSON per stream_id is stored as a JSON object map:
     * { "stream_id": <payloadJson>, ... } and a time map.
     */
    private static final String KEY_EPG_CACHE_JSON = "epg_cache_json"; // JSON map: { "<streamId>": <payloadJson>, ... }
    /**
     * Both maps share the same stream id keys, and each write updates them together.
     */
    private static final String KEY_EPG_CACHE_TIME = "epg_cache_time"; // JSON map: { "<streamId>": <timestamp>, ... }

    public void saveEpgForStream(int streamId, String epgJson) {
        // Non-positive stream ids are ignored, so id 0 never gets an entry.
        if (streamId <= 0) return;

        String payload = (epgJson == null) ? "[]" : epgJson;

        String cachesJson = prefs.getString(KEY_EPG_CACHE_JSON, "{}");
        String timesJson  = prefs.getString(KEY_EPG_CACHE_TIME, "{}");

        try {
            // Both maps are parsed and later written in one editor, so payload and time stay
            // paired; a parse failure drops the whole save.
            org.json.JSONObject cacheObj = new org.json.JSONObject(TextUtils.isEmpty(cachesJson) ? "{}" : cachesJson);
            org.json.JSONObject timeObj  = new org.json.JSONObject(TextUtils.isEmpty(timesJson)  ? "{}" : timesJson);

            // The payload is stored as a JSON string value, not a nested object, so the getter
            // hands back the same text that was saved.
            cacheObj.put(String.valueOf(streamId), payload);
            timeObj.put(String.valueOf(streamId), System.currentTimeMillis());

            prefs.edit()
                    .putString(KEY_EPG_CACHE_JSON, cacheObj.toString())
                    .putString(KEY_EPG_CACHE_TIME, timeObj.toString())
                    .apply();
        } catch (Exception ignore) {}
    }

    /** Get cached payload */
    public String getEpgJsonForStream(int streamId) {
        // Returns null, not "[]", for an invalid id, a missing entry, a stale entry or a parse
        // error.
        if (streamId <= 0) return null;

        String cachesJson = prefs.getString(KEY_EPG_CACHE_JSON, "{}");
        String timesJson  = prefs.getString(KEY_EPG_CACHE_TIME, "{}");

        try {
            org.json.JSONObject cacheObj = new org.json.JSONObject(TextUtils.isEmpty(cachesJson) ? "{}" : cachesJson);
            org.json.JSONObject timeObj  = new org.json.JSONObject(TextUtils.isEmpty(timesJson)  ? "{}" : timesJson);

            String key = String.valueOf(streamId);
            if (!cacheObj.has(key)) return null;

            // stale guard (30 min)
            long ts = timeObj.optLong(key, 0L);
            long ttlMs = 30L * 60L * 1000L;
            // Example: saved 31 minutes ago gives 1,860,000 > 1,800,000, so null is returned while
            // the entry stays stored; a missing time (ts 0) is not treated as stale here.
            if (ts > 0 && (System.currentTimeMillis() - ts) > ttlMs) return null;

            // The default null is used only if the key vanished between the has() check and this
            // read.
            return cacheObj.optString(key, null);
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns true if the stream's stored time is at most 30 minutes old (<= ttlMs) */
    public boolean isEpgFresh(int streamId) {
        // Reads only the time map, so it can report an entry fresh or stale without loading the
        // payloads.
        if (streamId <= 0) return false;

        String timesJson = prefs.getString(KEY_EPG_CACHE_TIME, "{}");
        try {
            org.json.JSONObject timeObj = new org.json.JSONObject(TextUtils.isEmpty(timesJson) ? "{}" : timesJson);
            long ts = timeObj.optLong(String.valueOf(streamId), 0L);
            if (ts <= 0) return false;

            long ttlMs = 30L * 60L * 1000L;
            // 30 minutes is 1,800,000 ms; with <= here and > in getEpgJsonForStream, an entry
            // exactly 30 minutes old counts as fresh in both.
            return (System.currentTimeMillis() - ts) <= ttlMs;
        } catch (Exception e) {
            return false;
        }
    }

    /** Remove one stream's EPG cache */
    public void removeEpgForStream(int streamId) {
        if (streamId <= 0) return;

        String cachesJson = prefs.getString(KEY_EPG_CACHE_JSON, "{}");
        String timesJson  = prefs.getString(KEY_EPG_CACHE_TIME, "{}");

        try {
            org.json.JSONObject cacheObj = new org.json.JSONObject(TextUtils.isEmpty(cachesJson) ? "{}" : cachesJson);
            org.json.JSONObject timeObj  = new org.json.JSONObject(TextUtils.isEmpty(timesJson)  ? "{}" : timesJson);

            String key = String.valueOf(streamId);
            // Removing a key that is absent does nothing, so calling this for an uncached stream
            // just rewrites the maps unchanged.
            cacheObj.remove(key);
            timeObj.remove(key);

            prefs.edit()
                    .putString(KEY_EPG_CACHE_JSON, cacheObj.toString())
                    .putString(KEY_EPG_CACHE_TIME, timeObj.toString())
                    .apply();
        } catch (Exception ignore) {}
    }

    /** Clear whole EPG cache */
    public void clearEpgCache() {
        // Drops every per-stream EPG payload and its time in one edit.
        prefs.edit()
                .remove(KEY_EPG_CACHE_JSON)
                .remove(KEY_EPG_CACHE_TIME)
                .apply();

        // also xmltv per-channel cache reset
        prefs.edit()
                .remove(KEY_XMLTV_CH_TIME)
                .apply();

        // Writing 0 gives the same result as removal, since the getter's default is also 0;
        // afterwards isXmltvFresh and every isXmltvChannelFresh call return false, while the
        // stored per-channel program strings stay readable.
        prefs.edit()
                .putLong(KEY_XMLTV_LAST_TS, 0L)
                .apply();
    }

    // =======================================================
    // ✅✅✅ PARENTAL LOCK (PIN)
    // =======================================================

    private static final String KEY_PARENTAL_PIN = "parental_pin";

    /**
     * Null is stored as "", which getParentalPin reports as null, so passing null leaves no PIN in
     * effect; other values are trimmed before storing.
     */
    public void setParentalPin(String pin) {
        // commit() writes synchronously
        prefs.edit().putString(KEY_PARENTAL_PIN, pin == null ? "" : pin.trim()).commit();
    }

    public String getParentalPin() {
        String p = prefs.getString(KEY_PARENTAL_PIN, null);
        // Both a missing key and an empty string come back as null, and non-empty values are
        // trimmed once more.
        return (p == null) ? null : (TextUtils.isEmpty(p) ? null : p.trim());
    }

    public boolean hasParentalPin() {
        String p = getParentalPin();
        // True only for a stored, non-empty PIN, since getParentalPin already maps "" to null.
        return !TextUtils.isEmpty(p);
    }

    public void clearParentalPin() {
        // Removes the key itself; afterwards getParentalPin returns null exactly as after storing
        // "".
        prefs.edit().remove(KEY_PARENTAL_PIN).apply();
    }

    // ---------------- ✅✅✅ Favorites (Live) ----------------

    private static final String KEY_FAV_LIVE_IDS = "fav_live_ids";

    /**
     * Favorites are a JSON array of decimal strings, so lookups compare String.valueOf(streamId)
     * rather than ints.
     */
    public boolean isFavoriteLive(int streamId) {
        if (streamId <= 0) return false;

        try {
            String json = prefs.getString(KEY_FAV_LIVE_IDS, "[]");
            // Parse errors are caught below and report the stream as not a favorite.
            List<String> ids = gson.fromJson(json, new TypeToken<List<String>>() {}.getType());
            if (ids == null) ids = new ArrayList<>();
            return ids.contains(String.valueOf(streamId));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Read, modify and rewrite the whole array; non-positive ids are ignored.
     */
    public void addFavoriteLive(int streamId) {
        if (streamId <= 0) return;

        try {
            String json = prefs.getString(KEY_FAV_LIVE_IDS, "[]");
            List<String> ids = gson.fromJson(json, new TypeToken<List<String>>() {}.getType());
            if (ids == null) ids = new ArrayList<>();

            String sid = String.valueOf(streamId);
            // Existing ids are skipped, so no duplicates are written and new favorites append at
            // the end in order of addition.
            if (!ids.contains(sid)) ids.add(sid);

            prefs.edit().putString(KEY_FAV_LIVE_IDS, gson.toJson(ids)).apply();
        } catch (Exception ignore) {}
    }

    public void removeFavoriteLive(int streamId) {
        if (streamId <= 0) return;

        try {
            String json = prefs.getString(KEY_FAV_LIVE_IDS, "[]");
            List<String> ids = gson.fromJson(json, new TypeToken<List<String>>() {}.getType());
            if (ids == null) ids = new ArrayList<>();

            String sid = String.valueOf(streamId);
            // List.remove(Object) drops the first equal string; addFavoriteLive never writes a
            // second copy of an id.
            ids.remove(sid);

            prefs.edit().putString(KEY_FAV_LIVE_IDS, gson.toJson(ids)).apply();
        } catch (Exception ignore) {}
    }

    // ---------------- ✅✅✅ Recent Live history (up to 30) ----------------

    private static final String KEY_RECENT_LIVE_IDS = "recent_live_ids";
    /**
     * The history is kept newest first and trimmed to this many ids on each add.
     */
    private static final int MAX_RECENT_LIVE = 30;

    /** อัปเดต/เพิ่ม recent แบบรับ stream_id เป็น String */
    public void addRecentLiveStreamId(String streamId) {
        // ✅ bridge ไป logic เดียวกับ addRecentLiveById
        addRecentLiveById(streamId);
    }

    /** ดึง recent เป็น List<String> */
    public List<String> getRecentLiveStreamIds() {
        return getRecentLiveIds();
    }

    /** อัปเดต/เพิ่ม recent */
    public void addRecentLiveById(String streamId) {
        // Null or "" is ignored; the id is not trimmed, so " 12" and "12" become separate entries.
        if (TextUtils.isEmpty(streamId)) return;

        List<String> ids = getRecentLiveIdsInternal();

        // remove if exists
        for (int i = ids.size() - 1; i >= 0; i--) {
            if (streamId.equals(ids.get(i))) ids.remove(i);
        }

        // add to front
        ids.add(0, streamId);

        // limit
        while (ids.size() > MAX_RECENT_LIVE) {
            // Example: 30 stored ids plus a new one gives 31, and the oldest at the end is
            // dropped; re-adding an existing id keeps the size at 30.
            ids.remove(ids.size() - 1);
        }

        saveRecentLiveIdsInternal(ids);
    }

    /** ดึง recent */
    public List<String> getRecentLiveIds() {
        // Returns a freshly parsed list, so changes to it are not saved unless passed through the
        // add methods.
        return getRecentLiveIdsInternal();
    }

    /** clear recent */
    public void clearRecentLive() {
        // Writes "[]" rather than removing the key; reads give the same empty list either way.
        prefs.edit().putString(KEY_RECENT_LIVE_IDS, "[]").apply();
    }

    private List<String> getRecentLiveIdsInternal() {
        try {
            String json = prefs.getString(KEY_RECENT_LIVE_IDS, "[]");
            if (TextUtils.isEmpty(json)) json = "[]";
            // A stored JSON null parses to null, which is replaced with an empty list on return.
            List<String> list = gson.fromJson(json, new TypeToken<List<String>>() {}.getType());
            return (list != null) ? list : new ArrayList<>();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    private void saveRecentLiveIdsInternal(List<String> ids) {
        try {
            // A null list is saved as "[]" so the stored value always parses back to a list.
            List<String> safe = (ids == null) ? new ArrayList<>() : ids;
            prefs.edit().putString(KEY_RECENT_LIVE_IDS, gson.toJson(safe)).apply();
        } catch (Throwable ignore) { }
    }

    // ============================================================
    // ✅✅✅ DEVICE ID (stable)
    // ============================================================

    private static final String KEY_DEVICE_UUID = "device_uuid_v1";

    /** ✅ create + save once (return existing if already created) */
    public String getOrCreateDeviceId() {
        try {
            String v = prefs.getString(KEY_DEVICE_UUID, "");
            // An existing id is returned trimmed, so it stays the same across calls until removed.
            if (!TextUtils.isEmpty(v)) return v.trim();

            // A random UUID string is generated only when none is stored; apply() updates the
            // in-memory value at once, so a second call in the same process sees this id.
            String id = java.util.UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_UUID, id).apply();
            return id;
        } catch (Throwable ignore) { }
        // Any failure while reading or saving yields "" instead of an exception.
        return "";
    }

    /** ✅ read only (may be empty if not created yet) */
    public String getDeviceId() {
        try {
            String v = prefs.getString(KEY_DEVICE_UUID, "");
            // Never creates an id; returns "" until getOrCreateDeviceId has stored one.
            return TextUtils.isEmpty(v) ? "" : v.trim();
        } catch (Throwable ignore) { }
        return "";
    }

    /** ✅ remove the stored device id */
    public void resetDeviceId() {
        try {
            // After removal the next getOrCreateDeviceId call generates and stores a new UUID.
            prefs.edit().remove(KEY_DEVICE_UUID).apply();
        } catch (Throwable ignore) { }
    }
}
