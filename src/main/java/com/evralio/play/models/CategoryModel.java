/*
 * Category record filled by Gson from the JSON keys category_id and category_name; plain getters
 * and setters expose both strings unchanged, null when a key is absent.
 */
package com.evralio.play.models;

import com.google.gson.annotations.SerializedName;

public class CategoryModel {
    @SerializedName("category_id")
    private String categoryId;

    @SerializedName("category_name")
    private String categoryName;

    public String getCategoryId() { return categoryId; }
    public void setCategoryId(String categoryId) { this.categoryId = categoryId; }

    public String getCategoryName() { return categoryName; }
    public void setCategoryName(String categoryName) { this.categoryName = categoryName; }
}
