/*
 * Builds flat row lists of CategorySettingItem for the hide and move screens from the cached live
 * categories, and filters rows by which section types are expanded. buildMoveList seeds the saved
 * order on first use, then lists categories in that order. Neither builder adds header rows, so
 * filterExpanded's fallback keeps every category row visible.
 */
package com.evralio.play.settings;

import android.content.Context;

import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.models.CategoryModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CategorySettingsListBuilder {

    private CategorySettingsListBuilder() {
    }

    /**
     * Rows follow the cached order; neither the saved order nor the hidden set is applied, so
     * hidden categories still appear and can be toggled back. Null entries are skipped.
     */
    public static List<CategorySettingItem> buildHideList(PreferenceHelper prefs) {
        List<CategorySettingItem> out = new ArrayList<>();
        List<CategoryModel> cats =
                CategoryPrefsHelper.getAllCategories(prefs, CategoryPrefsHelper.TYPE_LIVE);
        if (cats == null) {
            return out;
        }
        for (CategoryModel cat : cats) {
            if (cat == null) {
                continue;
            }
            out.add(CategorySettingItem.category(
                    CategoryPrefsHelper.TYPE_LIVE, cat.getCategoryId(), cat.getCategoryName()));
        }
        return out;
    }

    /**
     * ctx must be non-null whenever live categories exist, since preferences are read and possibly
     * written.
     */
    public static List<CategorySettingItem> buildMoveList(PreferenceHelper prefs, Context ctx) {
        List<CategorySettingItem> out = new ArrayList<>();
        List<CategoryModel> cats =
                CategoryPrefsHelper.getAllCategories(prefs, CategoryPrefsHelper.TYPE_LIVE);
        if (cats == null || cats.isEmpty()) {
            return out;
        }

        // Seeding before reading means that on the first visit the saved order equals the cached
        // order.
        CategoryPrefsHelper.ensureOrder(ctx, CategoryPrefsHelper.TYPE_LIVE, cats);
        List<String> order = CategoryPrefsHelper.getOrderIds(ctx, CategoryPrefsHelper.TYPE_LIVE);

        // Categories with a null id are left out of both passes.
        Map<String, CategoryModel> map = new HashMap<>();
        for (CategoryModel c : cats) {
            if (c != null && c.getCategoryId() != null) {
                map.put(c.getCategoryId(), c);
            }
        }

        // An id repeated in the saved order is listed only once.
        Set<String> seen = new HashSet<>();
        for (String id : order) {
            CategoryModel c = map.get(id);
            if (c != null && !seen.contains(id)) {
                out.add(CategorySettingItem.category(
                        CategoryPrefsHelper.TYPE_LIVE, c.getCategoryId(), c.getCategoryName()));
                seen.add(id);
            }
        }

        // Categories absent from the saved order follow in cached order. Example: cached ids
        // [1,2,3] with saved order [2,1] produce rows 2, 1, 3.
        for (CategoryModel c : cats) {
            if (c != null && c.getCategoryId() != null && !seen.contains(c.getCategoryId())) {
                out.add(CategorySettingItem.category(
                        CategoryPrefsHelper.TYPE_LIVE, c.getCategoryId(), c.getCategoryName()));
            }
        }
        return out;
    }

    /** Filtra itens conforme tipos expandidos. */
    public static List<CategorySettingItem> filterExpanded(List<CategorySettingItem> all,
                                                           Set<String> expandedTypes) {
        List<CategorySettingItem> out = new ArrayList<>();
        // Headers are always kept; a category row stays when its type is expanded or when the list
        // has no header of that type at all.
        for (int i = 0; i < all.size(); i++) {
            CategorySettingItem item = all.get(i);
            if (item.isHeader()) {
                out.add(item);
            } else if (expandedTypes.contains(item.type)) {
                out.add(item);
            } else if (!hasHeaderForType(all, item.type)) {
                // Fallback: sem cabeçalho na lista, nunca esconder categorias
                out.add(item);
            }
        }
        return out;
    }

    /**
     * Scans the whole list on each call; type must be non-null because equals is called on it.
     */
    private static boolean hasHeaderForType(List<CategorySettingItem> all, String type) {
        for (CategorySettingItem item : all) {
            if (item.isHeader() && type.equals(item.type)) {
                return true;
            }
        }
        return false;
    }
}
