/*
 * Gson holder for a series details response: an info object with name, cover and plot, plus a map
 * from each JSON key to a list of Episode objects.
 */
package com.evralio.play.series;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class SeriesInfoResponse {

    @SerializedName("info")
    private SeriesInfo info;

    @SerializedName("episodes")
    private Map<String, List<Episode>> episodes;

    public SeriesInfo getInfo() { return info; }
    /**
     * Both getters return the raw fields, so either can be null when its key is missing, and there
     * are no defaults as in Episode.
     */
    public Map<String, List<Episode>> getEpisodes() { return episodes; }

    public static class SeriesInfo {
        @SerializedName("name")
        private String name;

        @SerializedName("cover")
        private String cover;

        @SerializedName("plot")
        private String plot;

        public String getName() { return name; }
        public String getCover() { return cover; }
        public String getPlot() { return plot; }
    }
}
