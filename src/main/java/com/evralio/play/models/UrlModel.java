/*
 * Gson wrapper whose single url field is filled from the JSON key url.
 */
package com.evralio.play.models;

import com.google.gson.annotations.SerializedName;

public class UrlModel {
    @SerializedName("url")
    private String url;

    public String getUrl() { return url; }
}
