/*
 * Series record filled by Gson from the panel's JSON. Getters turn absent strings into "" for
 * category, image, release date and plot, while name and rating pass through and may be null.
 */
package com.evralio.play.models;

import com.google.gson.annotations.SerializedName;

public class SeriesStream {
    @SerializedName("series_id")
    private int seriesId;

    @SerializedName("name")
    private String name;

    @SerializedName("category_id")
    private String categoryId;

    @SerializedName("cover")
    private String cover;

    @SerializedName("rating")
    private String rating;

    @SerializedName("releaseDate")
    private String releaseDate;

    @SerializedName("plot")
    private String plot;

    public int getSeriesId() { return seriesId; }
    public String getName() { return name; }
    public String getCategoryId() { return categoryId != null ? categoryId : ""; }
    /**
     * The image comes only from the cover key; an absent cover yields "".
     */
    public String getBestImage() { return cover != null ? cover : ""; }
    /**
     * Unlike its neighbours, rating is returned as received, so callers must handle null.
     */
    public String getRating() { return rating; }
    public String getReleaseDate() { return releaseDate != null ? releaseDate : ""; }
    public String getPlot() { return plot != null ? plot : ""; }
}
