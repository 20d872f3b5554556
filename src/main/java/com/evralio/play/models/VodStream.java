/*
 * One movie entry from the VOD list, mapped by Gson from its JSON keys. The getters differ in null
 * handling: id aside, name, icon, rating and added come back as received and may be null, while
 * category, plot, cast, director, extension, year and release date fall back to an empty string.
 * streamId is an int, so it reads 0 when the key is missing.
 */
package com.evralio.play.models;

import com.google.gson.annotations.SerializedName;

public class VodStream {
    @SerializedName("stream_id")
    private int streamId;

    @SerializedName("name")
    private String name;

    @SerializedName("stream_icon")
    private String streamIcon;

    @SerializedName("rating")
    private String rating;

    @SerializedName("added")
    private String added;

    @SerializedName("category_id")
    private String categoryId;

    @SerializedName("category_name")
    private String categoryName;

    @SerializedName("container_extension")
    private String containerExtension;

    @SerializedName("plot") // Descrição detalhada
    private String plot;

    @SerializedName("cast") // Elenco
    private String cast;

    @SerializedName("director")
    private String director;

    @SerializedName("year")
    private String year;

    /**
     * Kept as text; no date parsing happens in this model.
     */
    @SerializedName("release_date")
    private String releaseDate;



        public int getStreamId() { return streamId; }
        public String getName() { return name; }
        public String getStreamIcon() { return streamIcon; }
        public String getRating() { return rating; }
        public String getAdded() { return added; }

        /**
         * An empty string stands for both a missing key and an empty value, so callers cannot tell
         * the two apart.
         */
        public String getCategoryName() { return categoryName != null ? categoryName : ""; }
        public String getPlot() { return plot != null ? plot : ""; }
        public String getDirector() { return director != null ? director : ""; }
        public String getCast() { return cast != null ? cast : ""; }
        public String getContainerExtension() { return containerExtension != null ? containerExtension : ""; }

        public String getYear() { return year != null ? year : ""; }
        public String getReleaseDate() { return releaseDate != null ? releaseDate : ""; }
        public String getCategoryId() { return categoryId != null ? categoryId : ""; }
}
