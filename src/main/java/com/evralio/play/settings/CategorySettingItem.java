/*
 * Immutable row model for the category settings lists: either a section header carrying a type,
 * its display label and a child count, or a category row carrying type, id and name. Rows are
 * built only through the two factory methods.
 */
package com.evralio.play.settings;

public class CategorySettingItem {
    public static final int KIND_HEADER = 0;
    public static final int KIND_CATEGORY = 1;

    /**
     * Holds KIND_HEADER or KIND_CATEGORY; isHeader tests only this field.
     */
    public final int kind;
    public final String type;
    public final String categoryId;
    public final String categoryName;
    public final int childCount;

    private CategorySettingItem(int kind, String type, String categoryId,
                                String categoryName, int childCount) {
        this.kind = kind;
        this.type = type;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.childCount = childCount;
    }

    public static CategorySettingItem header(String type, int childCount) {
        // A header stores its label from typeLabel in categoryName and has a null categoryId.
        return new CategorySettingItem(KIND_HEADER, type, null,
                CategoryPrefsHelper.typeLabel(type), childCount);
    }

    public static CategorySettingItem category(String type, String categoryId,
                                               String categoryName) {
        // Category rows always have a childCount of 0.
        return new CategorySettingItem(KIND_CATEGORY, type, categoryId, categoryName, 0);
    }

    public boolean isHeader() {
        return kind == KIND_HEADER;
    }
}
