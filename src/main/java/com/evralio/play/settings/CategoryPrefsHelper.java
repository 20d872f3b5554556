/*
 * Stores, per content type, a set of hidden category ids and a saved display order, each as a JSON
 * array string in the "LoginPrefs" SharedPreferences under a key made of a prefix plus the type.
 * applyFilters reads both lists to prune and reorder a caller's category list in place. The
 * settings screens write those lists through setHidden, ensureOrder and moveCategory, and every
 * write replaces the whole stored array. Ids are trimmed before every comparison and store through
 * safe.
 */
package com.evralio.play.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.models.CategoryModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public final class CategoryPrefsHelper {

    /**
     * These strings also form the key suffixes, e.g. hidden_category_ids_live, so changing a value
     * leaves lists stored under the old key unread.
     */
    public static final String TYPE_LIVE = "live";
    public static final String TYPE_VOD = "vod";
    public static final String TYPE_SERIES = "series";

    private static final String PREF_NAME = "LoginPrefs";
    private static final String KEY_HIDDEN_PREFIX = "hidden_category_ids_";
    private static final String KEY_ORDER_PREFIX = "order_category_ids_";

    private CategoryPrefsHelper() {
    }

    /**
     * A null context is tolerated here, but applyFilters itself needs a non-null context whenever
     * the list is non-empty.
     */
    public static void applyLiveFilters(Context context, List<CategoryModel> categories) {
        if (context == null || categories == null) {
            return;
        }
        applyFilters(context, TYPE_LIVE, categories);
    }

    /**
     * Mutates the given list, which must therefore support iterator removal and clear. Example:
     * categories with ids [1,2,3], hidden {2}, saved order [3,9,1]: hiding leaves [1,3], the map
     * holds 1 and 3, the ordered pass gives [3,1], and the tail adds nothing.
     */
    public static void applyFilters(Context context, String type, List<CategoryModel> categories) {
        if (categories == null || categories.isEmpty()) {
            return;
        }

        // Both reads go to preferences, so context must be non-null here.
        Set<String> hidden = getHiddenIds(context, type);
        List<String> order = getOrderIds(context, type);

        // Hide
        Iterator<CategoryModel> it = categories.iterator();
        while (it.hasNext()) {
            CategoryModel c = it.next();
            if (c == null) continue;
            String id = safe(c.getCategoryId());
            // Ids are trimmed before lookup, so a category id " 5 " matches a stored "5".
            if (!TextUtils.isEmpty(id) && hidden.contains(id)) {
                it.remove();
            }
        }

        // Order
        if (order == null || order.isEmpty()) {
            return;
        }

        // When two categories share an id the later one replaces the earlier in the map, so if
        // that id is in the saved order only the later entry survives.
        Map<String, CategoryModel> map = new HashMap<>();
        for (CategoryModel c : categories) {
            if (c == null) continue;
            String id = safe(c.getCategoryId());
            if (!TextUtils.isEmpty(id)) {
                map.put(id, c);
            }
        }

        List<CategoryModel> ordered = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        // Saved ids with no matching category in the list, and repeats of an id, are skipped.
        for (String id : order) {
            CategoryModel c = map.get(id);
            if (c != null && !seen.contains(id)) {
                ordered.add(c);
                seen.add(id);
            }
        }

        // Categories absent from the saved order, including those with empty ids, keep their
        // relative order at the tail. Null entries are dropped.
        for (CategoryModel c : categories) {
            if (c != null && !seen.contains(safe(c.getCategoryId()))) {
                ordered.add(c);
            }
        }

        // Refilling the same list object lets every holder of the reference see the new order.
        categories.clear();
        categories.addAll(ordered);
    }

    public static boolean isHidden(Context context, String type, String categoryId) {
        // A null id is looked up as the empty string.
        return getHiddenIds(context, type).contains(safe(categoryId));
    }

    public static void setHidden(Context context, String type, String categoryId, boolean hidden) {
        // Copying into a LinkedHashSet keeps the stored order and drops repeats, so toggling one
        // id leaves the others where they were.
        Set<String> ids = new LinkedHashSet<>(getHiddenIds(context, type));
        String id = safe(categoryId);
        // An empty or null id returns without writing anything.
        if (TextUtils.isEmpty(id)) {
            return;
        }
        if (hidden) {
            ids.add(id);
        } else {
            ids.remove(id);
        }
        // The whole set is rewritten even when the id was already present or absent.
        saveStringList(context, KEY_HIDDEN_PREFIX + type, new ArrayList<>(ids));
    }

    public static List<String> getOrderIds(Context context, String type) {
        // Returns a fresh mutable list; it is empty when nothing is stored or the stored text
        // cannot be parsed.
        return readStringList(context, KEY_ORDER_PREFIX + type);
    }

    public static void setOrderIds(Context context, String type, List<String> ids) {
        // A null list stores "[]", which ensureOrder treats as no saved order and seeds again.
        saveStringList(context, KEY_ORDER_PREFIX + type, ids == null ? new ArrayList<>() : ids);
    }

    /**
     * Returns a new list so callers may mutate it without touching the cached lists; any type
     * other than vod or series, including null, reads live categories.
     */
    public static List<CategoryModel> getAllCategories(PreferenceHelper prefs, String type) {
        if (prefs == null) {
            return new ArrayList<>();
        }
        List<CategoryModel> out;
        if (TYPE_VOD.equals(type)) {
            out = prefs.getVodCategories();
        } else if (TYPE_SERIES.equals(type)) {
            out = prefs.getSeriesCategories();
        } else {
            out = prefs.getLiveCategories();
        }
        return out != null ? new ArrayList<>(out) : new ArrayList<>();
    }

    /**
     * Any unrecognised or null type gets the live-channel label.
     */
    public static String typeLabel(String type) {
        if (TYPE_VOD.equals(type)) {
            return "Filmes";
        }
        if (TYPE_SERIES.equals(type)) {
            return "Séries";
        }
        return "Canais";
    }

    public static String[] allTypes() {
        // A new array is built on each call, so callers may modify it.
        return new String[]{TYPE_LIVE, TYPE_VOD, TYPE_SERIES};
    }

    /**
     * Seeds the saved order only when none exists; once stored it is not extended, so categories
     * added later fall to the tail in applyFilters.
     */
    public static void ensureOrder(Context context, String type, List<CategoryModel> categories) {
        List<String> order = getOrderIds(context, type);
        if (!order.isEmpty()) {
            return;
        }
        // Null entries and empty ids are skipped; if nothing remains "[]" is written and the next
        // call tries again.
        List<String> ids = new ArrayList<>();
        if (categories != null) {
            for (CategoryModel c : categories) {
                if (c == null) continue;
                String id = safe(c.getCategoryId());
                if (!TextUtils.isEmpty(id)) {
                    ids.add(id);
                }
            }
        }
        setOrderIds(context, type, ids);
    }

    /**
     * Moves an id one slot. Example: order [a,b,c], moving c up gives idx 2, swap 1, removal
     * leaves [a,b], insertion gives [a,c,b]. An absent id or a move past either end returns
     * without a write; with repeats, indexOf acts on the first occurrence.
     */
    public static void moveCategory(Context context, String type, String categoryId, boolean moveUp) {
        List<String> ids = getOrderIds(context, type);
        String id = safe(categoryId);
        int idx = ids.indexOf(id);
        if (idx < 0) {
            return;
        }
        int swap = moveUp ? idx - 1 : idx + 1;
        if (swap < 0 || swap >= ids.size()) {
            return;
        }
        ids.remove(idx);
        ids.add(swap, id);
        setOrderIds(context, type, ids);
    }

    private static Set<String> getHiddenIds(Context context, String type) {
        // Wrapping in a LinkedHashSet drops repeated ids while keeping stored order.
        return new LinkedHashSet<>(readStringList(context, KEY_HIDDEN_PREFIX + type));
    }

    private static List<String> readStringList(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A missing key reads as the empty array "[]".
        String raw = prefs.getString(key, "[]");
        List<String> out = new ArrayList<>();
        // If the stored text is not a JSON array the constructor throws before any add, so the
        // method returns an empty list instead of failing.
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                out.add(arr.optString(i, ""));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    private static void saveStringList(Context context, String key, List<String> values) {
        JSONArray arr = new JSONArray();
        if (values != null) {
            for (String v : values) {
                arr.put(v);
            }
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously and only returns once the value is stored; its boolean
        // result is ignored.
        prefs.edit().putString(key, arr.toString()).commit();
    }

    private static String safe(String s) {
        // Null becomes the empty string and surrounding whitespace is removed, so all stored and
        // compared ids use one form.
        return s == null ? "" : s.trim();
    }
}
