/*
 * One short-EPG entry from the stream API, with each field mapped by Gson from its JSON key. The
 * getters return values unchanged, so any of them is null when its key is absent.
 */
package com.evralio.play.models;

import com.google.gson.annotations.SerializedName;

public class EpgListing {
    @SerializedName("id")
    private String id;

    @SerializedName("epg_id")
    private String epgId;

    @SerializedName("title")
    private String title;

    @SerializedName("lang")
    private String lang;

    @SerializedName("start")
    private String start;

    @SerializedName("end")
    private String end;

    @SerializedName("description")
    private String description;

    public String getId() { return id; }
    public String getEpgId() { return epgId; }
    public String getTitle() { return title; }
    public String getLang() { return lang; }
    public String getStart() { return start; }
    public String getEnd() { return end; }
    public String getDescription() { return description; }
}
