/*
 * Gson data holder for one episode entry, filled by reflection from the JSON keys named in the
 * annotations; the getters pass most values through unchanged but turn a missing title into an
 * empty string and a missing container extension into "mp4".
 */
package com.evralio.play.series;

import com.google.gson.annotations.SerializedName;

public class Episode {

    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    /**
     * Primitive fields stay 0 when their key is absent, so a 0 episode or season number can also
     * mean the value was not sent.
     */
    @SerializedName("episode_num")
    private int episodeNum;

    @SerializedName("season")
    private int season;

    @SerializedName("container_extension")
    private String containerExtension;

    @SerializedName("info")
    private EpisodeInfo info;

    public String getId() { return id; }
    public String getTitle() { return title != null ? title : ""; }
    public int getEpisodeNum() { return episodeNum; }
    public int getSeason() { return season; }
    public String getContainerExtension() { return containerExtension != null ? containerExtension : "mp4"; }
    /**
     * Returns null when the JSON has no info object, so callers must check before reading image or
     * plot.
     */
    public EpisodeInfo getInfo() { return info; }

    /**
     * Nested object under the info key; unlike the outer getters, both getters here return raw
     * values that may be null.
     */
    public static class EpisodeInfo {
        @SerializedName("movie_image")
        private String image;
        @SerializedName("plot")
        private String plot;

        public String getImage() { return image; }
        public String getPlot() { return plot; }
    }
}
