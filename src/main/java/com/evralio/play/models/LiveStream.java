/*
 * Live channel record filled by Gson from the keys stream_id, name, category_id, stream_icon and
 * epg_channel_id. There are only getters, so values arrive solely through deserialisation.
 */
package com.evralio.play.models;

import com.google.gson.annotations.SerializedName;

public class LiveStream {
    /**
     * An absent stream_id leaves the int at 0, not null.
     */
    @SerializedName("stream_id")
    private int streamId;

    @SerializedName("name")
    private String name;

    @SerializedName("category_id")
    private String categoryId;

    @SerializedName("stream_icon")
    private String streamIcon;

    @SerializedName("epg_channel_id")
    private String epgChannelId;

    public int getStreamId() { return streamId; }
    public String getName() { return name; }
    public String getCategoryId() { return categoryId; }
    public String getStreamIcon() { return streamIcon; }
    public String getEpgChannelId() { return epgChannelId; }
}
